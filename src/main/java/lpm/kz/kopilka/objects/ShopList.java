/*
 * Builds a shop item from an XML element and derives two things from its bonus grid: a list of
 * display lines, one per quantity, and the bonus percentage that applies at the item's own
 * quantity. Unlike the other parsers here, the constructor has no outer catch, so a missing
 * required tag or a non-numeric number throws to the caller. Only alreadyBought is optional. The
 * grid entries are parsed into BonusGridItem objects, sorted with BonusGridItem.sort and then
 * walked twice.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShopList {

    private int itemId, itemQuantity, itemPrice, itemMinQuantity, alreadyBought, categoryId;
    private String itemDisplayTitle, itemTitle, itemBonusPercentage, itemDeliveryInfo, fullDescription, itemImagePath;
    private ArrayList<String> bonusGrid;
    private boolean isVisible;

    public ShopList(Element itemElement) {
        this.setItemId(Integer.parseInt(itemElement.getElementsByTagName("id").item(0).getTextContent()));
        this.setItemDisplayTitle(itemElement.getElementsByTagName("displayTitle").item(0).getTextContent());
        this.setItemTitle(itemElement.getElementsByTagName("title").item(0).getTextContent());
        this.setItemPrice(Integer.parseInt(itemElement.getElementsByTagName("price").item(0).getTextContent()));
        this.setItemQuantity(Integer.parseInt(itemElement.getElementsByTagName("quantity").item(0).getTextContent()));
        this.setItemMinQuantity(Integer.parseInt(itemElement.getElementsByTagName("minShopQuantity").item(0).getTextContent()));
        this.setItemBonusPercentage(itemElement.getElementsByTagName("bonusPercentage").item(0).getTextContent());
        this.setItemDeliveryInfo(itemElement.getElementsByTagName("deliveryInfo").item(0).getTextContent());
        this.setFullDescription(itemElement.getElementsByTagName("fullDescription").item(0).getTextContent());
        this.setItemImagePath(itemElement.getElementsByTagName("imagePath").item(0).getTextContent());
        this.setCategoryId(Integer.parseInt(itemElement.getElementsByTagName("categoryId").item(0).getTextContent()));
        this.setIsVisible(Boolean.parseBoolean(itemElement.getElementsByTagName("isVisible").item(0).getTextContent()));

        try {
            // A missing tag or non-integer text stores -1 here instead of failing the whole item.
            this.setAlreadyBought(Integer.parseInt(itemElement.getElementsByTagName("alreadyBought").item(0).getTextContent()));
        } catch (Exception ex) { this.setAlreadyBought(-1); }

        ArrayList<BonusGridItem> grid = new ArrayList<>();
        // The bonusGrid tag is required. Only its element children are read; whitespace text
        // nodes between them are skipped.
        NodeList Nodes = itemElement.getElementsByTagName("bonusGrid").item(0).getChildNodes();
        for (int i = 0; i < Nodes.getLength(); ++i) {
            if (Nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element each = (Element) Nodes.item(i);
            BonusGridItem bonusGridItem = new BonusGridItem(each);
            grid.add(bonusGridItem);
        }

        BonusGridItem.sort(grid);
        ArrayList<String> bonusesString = new ArrayList<>();
        // startRow tracks the last quantity already written. Each entry first moves one past it,
        // then writes a line for every quantity up to its own. Example, with the grid in ascending
        // order and quantities 3 at 5% and 5 at 10%: rows "1 (Бонусы: 5%)" through "3 (Бонусы:
        // 5%)", then "4 (Бонусы: 10%)" and "5 (Бонусы: 10%)". An entry whose quantity equals the
        // previous one adds no rows.
        int startRow = 0;
        for (BonusGridItem each: grid) {
            startRow++;
            for (; startRow <= each.getQuantity(); ++startRow) {
                bonusesString.add(startRow + " (Бонусы: " + each.getPercent() + "%)");
            }
            // The inner loop exits with startRow at quantity + 1. Resetting it to the quantity
            // lets the next startRow++ land exactly one past it; without this line that row would
            // be skipped.
            startRow = each.getQuantity();
        }

        this.setBonusGrid(bonusesString);

        // Picks the first entry, in sorted order, whose quantity reaches the item's quantity, and
        // replaces the bonusPercentage tag text with that entry's percent. This step must run
        // after setItemQuantity. Example: item quantity 4 with the grid above gives "10". If no
        // entry reaches the quantity, the tag's text stays.
        for (BonusGridItem each: grid) {
            if (each.getQuantity() >= this.getItemQuantity()) {
                this.setItemBonusPercentage(String.valueOf(each.getPercent()));
                break;
            }
        }

    }

    public int getItemId() {
        return itemId;
    }
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
    public String getItemDisplayTitle() {
        return itemDisplayTitle;
    }
    public void setItemDisplayTitle(String itemDisplayTitle) {
        this.itemDisplayTitle = itemDisplayTitle;
    }
    public String getItemTitle() {
        return itemTitle;
    }
    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }
    public int getAlreadyBought() { return alreadyBought; }
    public void setAlreadyBought(int alreadyBought) { this.alreadyBought = alreadyBought; }
    public int getItemPrice() {
        return itemPrice;
    }
    public void setItemPrice(int itemPrice) {
        this.itemPrice = itemPrice;
    }
    public int getItemQuantity() {
        return itemQuantity;
    }
    public void setItemQuantity(int itemQuantity) {
        this.itemQuantity = itemQuantity;
    }
    public String getItemBonusPercentage() {
        return itemBonusPercentage;
    }
    public void setItemBonusPercentage(String itemBonusPercentage) {
        this.itemBonusPercentage = itemBonusPercentage;
    }
    public String getItemDeliveryInfo() {
        return itemDeliveryInfo;
    }
    public void setItemDeliveryInfo(String itemDeliveryInfo) {
        this.itemDeliveryInfo = itemDeliveryInfo;
    }
    public String getFullDescription() {
        return fullDescription;
    }
    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }
    public String getItemImagePath() {
        return itemImagePath;
    }
    public void setItemImagePath(String itemImagePath) {
        this.itemImagePath = itemImagePath;
    }
    public int getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
    public int getItemMinQuantity() {
        return itemMinQuantity;
    }
    public void setItemMinQuantity(int itemMinQuantity) {
        this.itemMinQuantity = itemMinQuantity;
    }
    public boolean getIsVisible() { return isVisible; }
    public void setIsVisible(boolean isVisible) { this.isVisible = isVisible; }
    /**
     * Returns the stored list itself, so changes made through it show in this item.
     */
    public ArrayList<String> getBonusGrid() { return bonusGrid; }
    public void setBonusGrid(ArrayList<String> bonusGrid) { this.bonusGrid = bonusGrid; }
}
