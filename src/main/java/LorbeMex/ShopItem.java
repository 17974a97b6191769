/*
 * Holds one list item read from a server JSON object. Every field is read in the constructor, so
 * any missing or mistyped key makes it throw JSONException.
 */
package LorbeMex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem {
	
	private String name;
	private int id;
	private String owner;
	private int date;
	private int list; 
	private int state;
	private JSONObject deleted;
	private String comment;
	private double preu;
	private String picture;
	private JSONObject bought;
	
	public ShopItem(JSONObject item) throws JSONException {
		this.name = item.getString("name");
		this.id = item.getInt("id");
		// The picture comes from the "photo" key, while ShopLlista reads "picture".
		this.picture = item.getString("photo");
		this.date = item.getInt("date");
		this.state = item.getInt("state");
		this.list = item.getInt("list");
		// deleted and bought are kept as raw JSON objects without further parsing.
		this.deleted = item.getJSONObject("deleted");
		this.comment = item.getString("comment");
		this.preu = item.getDouble("preu");
		this.bought = item.getJSONObject("bought");
		this.owner = item.getString("owner");
	
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}
	public String getOwner() {
		return owner;
	}

	/**
	 * date holds seconds. The cast to long before multiplying keeps large values from overflowing
	 * int: 3,000,000 × 1000 exceeds 2,147,483,647. The output uses the JVM's default time zone.
	 */
	public String getDate() {
		//Crea l'objet DateFormat amb el format que l'hi donem 
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//Ara cal passar la dada enviada desde el server per crear la data
		return  formatter.format((long) date*1000);
	}

	public String getComment() {
		return comment;
	}

	public double getPreu() {
		return preu;
	}

	public int getList() {
		return list;
	}

	public JSONObject getBought() {
		return bought;
	}

	public JSONObject getDeleted() {
		return deleted;
	}

	public int getState() {
		return state;
	}

}
