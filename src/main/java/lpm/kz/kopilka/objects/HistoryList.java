/*
 * Parses one history entry from a DOM element: a list of ids, operation type and status codes,
 * names, an item image, a possession count and an operation date. Each value comes from the first
 * descendant tag of a fixed name. The date text passes through Utilities.getDateWithTime before it
 * is stored. After construction, the fields change only through the setters.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;

import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HistoryList {

	private ArrayList<String> historyIds;
	private int operationType; 
	private String operationDate;
	private String fromName;
	private String itemImage;
	private String sname;
	private int currentStatus; 
	private String toName;
	private String sharedName;
	private int posessionCount;
	
	/**
	 * Nothing here is caught. A missing tag makes item(0) null and the next call throws. A
	 * non-numeric operationType, currentStatus or posessionCount throws NumberFormatException. In
	 * either case the caller gets no object.
	 */
	public HistoryList(Element element) {

			ArrayList<String> historyIds = new ArrayList<String>();

			// The search covers all descendants, so the first "ids" tag anywhere under the element
			// is used. An "ids" tag with no element children yields an empty list.
			Node idsNode = element.getElementsByTagName("ids").item(0);
			NodeList idNodes = idsNode.getChildNodes();

			for (int idIndex = 0; idIndex < idNodes.getLength(); idIndex++) {
				// Only element children of "ids" are read; text nodes between ids are skipped.
				if (idNodes.item(idIndex).getNodeType() != Node.ELEMENT_NODE) continue;
				Element el = (Element) idNodes.item(idIndex);
				historyIds.add(el.getTextContent());
			}
			setHistoryIds(historyIds);

			setOperationType(Integer.parseInt(element.getElementsByTagName("operationType").item(0).getTextContent()));
			// The raw date text is passed with the pattern "dd MMMM yyyy HH:mm" and the flag true.
			// The returned string is what getOperationDate later gives back.
			setOperationDate(Utilities.getDateWithTime(element.getElementsByTagName("operationDate").item(0).getTextContent(),
					"dd MMMM yyyy HH:mm", true));
			setFromName(element.getElementsByTagName("from").item(0).getTextContent());
			setItemImage(element.getElementsByTagName("itemImage").item(0).getTextContent());
			setSname(element.getElementsByTagName("sname").item(0).getTextContent());
			setCurrentStatus(Integer.parseInt(element.getElementsByTagName("currentStatus").item(0).getTextContent()));
			setToName(element.getElementsByTagName("to").item(0).getTextContent());
			setSharedName(element.getElementsByTagName("sharedName").item(0).getTextContent());
			setPosessionCount(Integer.parseInt(element.getElementsByTagName("posessionCount").item(0).getTextContent()));


	}

	/**
	 * Returns the list built in the constructor itself, so any change a caller makes to it is seen
	 * by this object.
	 */
	public ArrayList<String> getHistoryIds() {
		return historyIds;
	}

	public void setHistoryIds(ArrayList<String> historyIds) {
		this.historyIds = historyIds;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public String getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(String operationDate) {
		this.operationDate = operationDate;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getItemImage() {
		return itemImage;
	}

	public void setItemImage(String itemImage) {
		this.itemImage = itemImage;
	}

	public String getSname() {
		return sname;
	}

	public void setSname(String sname) {
		this.sname = sname;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getSharedName() {
		return sharedName;
	}

	public void setSharedName(String sharedName) {
		this.sharedName = sharedName;
	}

	public int getPosessionCount() {
		return posessionCount;
	}

	public void setPosessionCount(int posessionCount) {
		this.posessionCount = posessionCount;
	}


}
