/*
 * Holds one operator record read from an XML element, with id-based equality and helpers that sort
 * operator lists by id and compare two lists by their ids. The element constructor fills fields
 * through the setters. The three URI fields are not read from XML and stay null unless they are
 * set later. Two lists are compared by sorting both in place and then comparing them element by
 * element, which calls equals and so looks only at id.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;

@SuppressWarnings("FieldCanBeLocal")
public class Operator {

    // Static data
    public static final String xmlId = "id";
    public static final String xmlName = "name";
    public static final String xmlDescription = "description";
    public static final String xmlPayUri = "payUri";
    public static final String xmlCheckNumberUri = "checkNumberUri";
    public static final String xmlCheckPaymentUri = "checkPaymentUri";
    public static final String xmlOperatorCode = "operatorCode";
    public static final String xmlComissionPercent = "comissionPercent";
    public static final String xmlMaxComission = "maxComission";
    public static final String xmlIsVisible = "isVisible";

    private int id, comissionPercent, maxComission;
    private String name, description, payUri, checkNumberUri, checkPaymentUri, operatorCode;
    private boolean isVisible;

    public Operator() {

    }

    /**
     * Each tag is read from its first match by getElementsByTagName, which searches all
     * descendants, not just direct children. A missing tag makes item(0) return null, so
     * getTextContent throws, and non-numeric text makes Integer.parseInt throw. Either way the
     * exception is printed, not rethrown. Fields set before the failure keep their values, and
     * later ones keep their defaults of 0, null or false.
     */
    public Operator(Element operatorElement) {
        try {
            setId(Integer.parseInt(operatorElement.getElementsByTagName(xmlId).item(0).getTextContent()));
            setName(operatorElement.getElementsByTagName(xmlName).item(0).getTextContent());
            setDescription(operatorElement.getElementsByTagName(xmlDescription).item(0).getTextContent());
            setOperatorCode(operatorElement.getElementsByTagName(xmlOperatorCode).item(0).getTextContent());
            setComissionPercent(Integer.parseInt(operatorElement.getElementsByTagName(xmlComissionPercent).item(0).getTextContent()));
            setMaxComission(Integer.parseInt(operatorElement.getElementsByTagName(xmlMaxComission).item(0).getTextContent()));
            // Boolean.parseBoolean never throws: only "true", in any letter case, gives true, and
            // anything else gives false.
            setIsVisible(Boolean.parseBoolean(operatorElement.getElementsByTagName(xmlIsVisible).item(0).getTextContent()));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public boolean equals(Object other) {
        // Two operators are equal when their ids match, whatever their names, codes or commission
        // values.
        return other != null && other instanceof Operator && this.id == ((Operator) other).id;
    }

    /**
     * Both caller lists are sorted in place, then ArrayList.equals compares sizes and pairs the
     * elements by position using equals above. Example: ids [3, 1] and [1, 3] both become [1, 3]
     * and give true, while [1, 1] against [1] gives false because the sizes differ.
     */
    public static boolean areTheSameOperator(ArrayList<Operator> itemsA, ArrayList<Operator> itemsB) {
        itemsA = sort(itemsA);
        itemsB = sort(itemsB);
        return itemsA.equals(itemsB);
    }

    public static ArrayList<Operator> sort(ArrayList<Operator> operators) {
        Collections.sort(operators, new Comparator<Operator>() {
            @Override
            public int compare(Operator lhs, Operator rhs) {
                // Comparing with < and > instead of subtracting ids means ids of opposite sign
                // near the int limits cannot overflow into the wrong order. Equal ids return 0 and
                // keep their relative order, since Collections.sort is stable.
                if (lhs.id > rhs.id) return 1;
                else if (lhs.id < rhs.id) return -1;
                return 0;
            }
        });

        // Returns the same list it was given, now reordered, not a copy.
        return operators;
    }

    // Getters
    public int getId() { return id; }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public String getPayUri() {
        return payUri;
    }
    public String getCheckNumberUri() {
        return checkNumberUri;
    }
    public String getCheckPaymentUri() {
        return checkPaymentUri;
    }
    public String getOperatorCode() {
        return operatorCode;
    }
    public int getComissionPercent() {
        return comissionPercent;
    }
    public int getMaxComission() {
        return maxComission;
    }
    public boolean getIsVisible() {
        return  isVisible;
    }

    // Setters
    public void setId(int id) { this.id = id; }
    public void setName(String name) {
        this.name = name;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setPayUri(String payUri) {
        this.payUri = payUri;
    }
    public void setCheckNumberUri(String checkNumberUri) {
        this.checkNumberUri = checkNumberUri;
    }
    public void setCheckPaymentUri(String checkPaymentUri) {
        this.checkPaymentUri = checkPaymentUri;
    }
    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }
    public void setComissionPercent(int comissionPercent) {
        this.comissionPercent = comissionPercent;
    }
    public void setMaxComission(int maxComission) {
        this.maxComission = maxComission;
    }
    public void setIsVisible(boolean isVisible) { this.isVisible = isVisible; }

}
