/*
 * Holds one goods entry (image, title, price, bonus data and link) read from a DOM element. The
 * no-argument constructor gives an empty entry whose fields stay null, 0 and false.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class Goods {
	private String imagePath;
	private String title;
	private int bonusPercentage;
	private boolean isFixedPrice;
	private int price;
	private int bonuses;
	private String link;

	/**
	 * Fields are set in the listed order, and any exception is printed and swallowed. A missing
	 * tag or non-numeric number therefore leaves that field and every later one at its default.
	 * For example, a bad price leaves price, bonusPercentage and bonuses at 0 and link null.
	 */
	public Goods(Element element) {
		try {
			setImagePath(element.getElementsByTagName("imagePath").item(0).getTextContent());
			setTitle(element.getElementsByTagName("title").item(0).getTextContent());
			// Only "true" in any letter case sets the flag. Any other text leaves it false.
			setIsFixedPrice(Boolean.parseBoolean(element.getElementsByTagName("isFixedPrice").item(0).getTextContent()));
			setPrice(Integer.parseInt(element.getElementsByTagName("price").item(0).getTextContent()));
			setBonusPercentage(Integer.parseInt(element.getElementsByTagName("bonusPercentage").item(0).getTextContent()));
			setBonuses(Integer.parseInt(element.getElementsByTagName("bonuses").item(0).getTextContent()));
			setLink(element.getElementsByTagName("link").item(0).getTextContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Goods() {

	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIsFixedPrice(boolean isFixedPrice) {
		this.isFixedPrice = isFixedPrice;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setBonusPercentage(int bonusPercentage) {
		this.bonusPercentage = bonusPercentage;
	}

	public void setBonuses(int bonuses) {
		this.bonuses = bonuses;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getTitle() {
		return title;
	}

	public boolean getIsFixedPrice() {
		return isFixedPrice;
	}

	public int getPrice() {
		return price;
	}

	public int getBonusPercentage() {
		return bonusPercentage;
	}

	public int getBonuses() {
		return bonuses;
	}

	public String getLink() {
		return link;
	}

}
