package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

/**
 * One shop category from a "category" element.
 */
public class Categories {

	public static final String xmlId   = "id";
	public static final String xmlName = "name";

	private int categoriesId;
	private String categoriesName;

	/**
	 * A missing tag or a non-numeric id stops parsing; the exception is only printed.
	 */
	public Categories(Element categoryElement) {
		try {
			categoriesId = Integer.parseInt(categoryElement.getElementsByTagName(xmlId).item(0).getTextContent());
			categoriesName = categoryElement.getElementsByTagName(xmlName).item(0).getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCategoriesId() {
		return categoriesId;
	}

	public String getCategoriesName() {
		return categoriesName;
	}
}
