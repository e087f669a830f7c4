/*
 * Holds a ticket's number and time as read from an XML element, with the number formatted for
 * display.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class Ticket {

    private String value, when;

    public Ticket(Element ticketElement) {
        try {
            this.setValue(ticketElement.getElementsByTagName("value").item(0).getTextContent());
            this.setWhen(ticketElement.getElementsByTagName("dtwhen").item(0).getTextContent());
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public String getValue() {
        return value;
    }
    public String getWhen() {
        return when;
    }

    public void setValue(String value) {
        // Left-pads with zeros to six characters and prefixes "№": "42" becomes "№000042", and
        // longer values get no padding.
        String zeroes = "";
        while (zeroes.length() + value.length() < 6) zeroes = zeroes + "0";
        this.value = "№" + zeroes + value;
    }
    public void setWhen(String when) {
        this.when = when;
    }

}
