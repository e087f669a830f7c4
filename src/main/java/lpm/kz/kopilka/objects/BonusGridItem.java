/*
 * Pairs a bonus quantity with a percent, read from the bonusQuantity and bonusAmount tags of a DOM
 * element, and sorts lists of such pairs by quantity.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;

public class BonusGridItem {

    private int quantity;
    private int percent;

    /**
     * A missing tag throws from item(0), and non-numeric text throws NumberFormatException.
     * bonusAmount is truncated toward zero, so "7.9" gives 7.
     */
    public BonusGridItem(Element xml) {
        setQuantity(Integer.parseInt(xml.getElementsByTagName("bonusQuantity").item(0).getTextContent()));
        setPercent((int) Double.parseDouble(xml.getElementsByTagName("bonusAmount").item(0).getTextContent()));
    }

    /**
     * Sorts the given list in place, ascending by quantity, and returns the same list.
     */
    public static ArrayList<BonusGridItem> sort(ArrayList<BonusGridItem> list) {
        Collections.sort(list, new Comparator<BonusGridItem>() {
            @Override
            public int compare(BonusGridItem lhs, BonusGridItem rhs) {
                if (lhs.quantity > rhs.quantity) {
                    return 1;
                } else if (lhs.quantity < rhs.quantity) {
                    return -1;
                }
                return 0;
            }
        });
        return list;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
