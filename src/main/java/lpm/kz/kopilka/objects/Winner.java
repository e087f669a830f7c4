/*
 * Holds one winner entry, built either from five ready values or from an XML element. Only the
 * element constructor goes through the setters, so only it runs the card number through
 * Utilities.parseCardNumber and zero-pads the ticket number. The five-argument constructor stores
 * its values as given.
 */
package lpm.kz.kopilka.objects;

import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Element;

public class Winner {

    // Static data
    public static final String xmlPlace = "place";
    public static final String xmlName = "name";
    public static final String xmlCardNumber = "cardNumber";
    public static final String xmlTicketNumber = "ticketNumber";
    public static final String xmlPrize = "prize";

    private String number, name, cardNumber, ticketNumber, prize;

    public Winner(String number, String name, String cardNumber, String ticketNumber, String prize) {
        this.number = number;
        this.name = name;
        this.cardNumber = cardNumber;
        this.ticketNumber = ticketNumber;
        this.prize = prize;
    }

    public Winner(Element winnerElement) {
        try {
            // The place tag fills the number field. Failures are printed and leave later fields
            // null.
            this.setNumber(winnerElement.getElementsByTagName(xmlPlace).item(0).getTextContent());
            this.setName(winnerElement.getElementsByTagName(xmlName).item(0).getTextContent());
            this.setCardNumber(winnerElement.getElementsByTagName(xmlCardNumber).item(0).getTextContent());
            this.setTicketNumber(winnerElement.getElementsByTagName(xmlTicketNumber).item(0).getTextContent());
            this.setPrize(winnerElement.getElementsByTagName(xmlPrize).item(0).getTextContent());
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public String getNumber() {
        return number;
    }
    public String getName() {
        return name;
    }
    public String getCardNumber() {
        return cardNumber;
    }
    public String getTicketNumber() {
        return ticketNumber;
    }
    public String getPrize() {
        return prize;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setCardNumber(String cardNumber) {
        // The card number is stored only after it has passed through Utilities.parseCardNumber.
        this.cardNumber = Utilities.parseCardNumber(cardNumber);
    }
    public void setTicketNumber(String ticketNumber) {
        // Pads to six characters without the "№" prefix that Ticket adds: "42" becomes "000042". A
        // null ticket number throws NullPointerException on length().
        String zeroes = "";
        while (zeroes.length() + ticketNumber.length() < 6) zeroes = zeroes + "0";
        this.ticketNumber = zeroes + ticketNumber;
    }
    public void setPrize(String prize) {
        this.prize = prize;
    }

}
