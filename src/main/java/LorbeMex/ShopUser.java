/*
 * Holds a user's name, id and lists keyed by list id. It is either parsed from a reply holding a
 * "user" object or built empty from a name and id.
 */
package LorbeMex;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopUser {
	
	private String name;
	private int id;
	private Map<Integer, ShopLlista> llistes;

	public ShopUser(JSONObject user) throws JSONException {
		JSONObject usr = user.getJSONObject("user");
		this.name = usr.getString("userName");
		this.id = usr.getInt("id");
		llistes = new TreeMap<Integer, ShopLlista>();
		JSONArray ll = usr.getJSONArray("lists");
		for (int i = 0; i < ll.length(); i++) {
			ShopLlista llista = new ShopLlista(ll.getJSONObject(i));
			// When a list id repeats, only the last list with that id is kept.
			llistes.put(llista.getId(), llista);
		}
	}
	
	public ShopUser(String name, int id) {
		llistes = new TreeMap<Integer, ShopLlista>();
		this.name = name;
		this.id = id;
	}

	
	
	
	public String getName() {
		return name;
	}
	public int getId() {
		return id;
	}
	
	public void removeLlista(String idLlista) {
		// The id is parsed from text: non-numeric text throws NumberFormatException, and an absent
		// id changes nothing.
		llistes.remove(Integer.valueOf(idLlista));
	}
	

	//Get a una ShopLlista amb el seu id
	public ShopLlista getLlista(int idLlista) {
		return llistes.get(idLlista);
	}

	//Get-retorna una ArrayList amb totes les llistes de l'usuari
	public ArrayList<ShopLlista> getLlistesUser() {
		// Returns a fresh copy in ascending id order, so editing it leaves the map unchanged.
		return new ArrayList<ShopLlista>(llistes.values());
	}

}
