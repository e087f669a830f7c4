/*
 * Represents a city read from XML, with an id, a display order and names in two languages.
 * Equality depends only on the id. The static helpers sort lists by the order field and compare
 * two lists city by city.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;

public class City {

	public static final String xmlId          = "id";
	public static final String xmlKazakhName  = "kazakhName";
	public static final String xmlOrder       = "order";
	public static final String xmlRussianName = "russianName";
	
	private int id;
	private int order;
	private String kazakhName;
	private String russianName;
	
	/**
	 * Leaves id and order at 0 and both names null.
	 */
	public City(){
		
	}
	
	/**
	 * Parse errors are caught and printed; a failure on one tag leaves that field and the later
	 * ones at their defaults.
	 */
	public City(Element node){

		try {
			
		setId(        Integer.parseInt(node.getElementsByTagName(xmlId).item(0).getTextContent()));
		setRussianName(                node.getElementsByTagName(xmlRussianName).item(0).getTextContent());
		setKazakhName(                 node.getElementsByTagName(xmlKazakhName).item(0).getTextContent());
		setOrder(     Integer.parseInt(node.getElementsByTagName(xmlOrder).item(0).getTextContent()));
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	
	@Override
	public boolean equals(Object obj) {
		if(obj == null){
			return false;
		}
		else if(!(obj instanceof City)){
			return false;
		}
		else{
			City city = (City)obj;
			if(this.id == city.id){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	
	/**
	 * Sorts both lists in place, which reorders the caller's lists, then compares them element by
	 * element through equals, that is by id. Example: [id 1 order 2, id 2 order 1] and [id 2, id
	 * 1] both sort to [id 2, id 1] and give true. Lists of different sizes give false.
	 */
	public static boolean areTheSameCities(ArrayList<City> list1, ArrayList<City> list2){
		list1 = City.sort(list1);
		list2 = City.sort(list2);
		
		return list1.equals(list2);
	}


	/**
	 * Collections.sort is stable, so cities with equal order keep their incoming order. Two lists
	 * holding the same cities with a tied order may therefore compare unequal.
	 */
	public static ArrayList<City> sort(ArrayList<City> list){

		Collections.sort(list, new Comparator<City>() {
	            public int compare(City c1, City c2) {
	            	if(c1.order > c2.order){
	            		return 1;
	            	}
	            	else if (c1.order < c2.order){
	            		return -1;
	            	}
	            	else{
	            		return 0;
	            	}
	            }

	    });
		
		return list;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setKazakhName(String kazakhName) {
		this.kazakhName = kazakhName;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public void setRussianName(String russianName) {
		this.russianName = russianName;
	}
	

	public int getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public String getKazakhName() {
		return kazakhName;
	}
	
	public String getRussianName() {
		return russianName;
	}
	
	
	
	
	
	
}
