/*
 * One shopping list parsed from server JSON together with its items; a malformed item throws, so
 * no list object is produced.
 */
package LorbeMex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopLlista {
	
	private String name;
	private int id;
	private ArrayList<ShopItem> items;
	private String picture;
	private long date;
	private String admin;
	private int type;
	
	public ShopLlista(JSONObject llista) throws JSONException {
		this.name = llista.getString("name");
		this.id = llista.getInt("id");
		this.picture = llista.getString("picture");
		this.date = llista.getLong("date");
		this.admin = llista.getString("admin");
		this.type = llista.getInt("type");
		JSONArray it = llista.getJSONArray("items");
		items = new ArrayList<ShopItem>();
		// Items keep the order of the server array.
		for (int i = 0; i<it.length(); i++) {
			items.add(new ShopItem(it.getJSONObject(i)));
		}
	}

	public String getName() {
		return name;
	}
	public int getId() {
		return id;
	}
	public long getDate() {
		return date;
	}
	public String getPicture() {
		return picture;
	}
	public int getType() {
		return type;
	}
	public String getAdmin() {
		return admin;
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers show up here.
	 */
	public ArrayList<ShopItem> getItems() {
		return items;
	}

}
