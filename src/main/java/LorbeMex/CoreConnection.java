/*
 * Holds the server base address and sends POST requests to named scripts. connectPOST turns a
 * parameter map into a form-encoded body and passes the page, body and address to a
 * CoreConnectionBackground task. It then blocks until that task's JSON result arrives.
 */
package LorbeMex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CoreConnection {
	

	
    private static final String BASE_SERVER = System.getProperty("shop.server", "https://app-host.example/Eroc/ShoppingList");
    private String server = BASE_SERVER;
    

    /**
     * true appends "/Development/" and false appends "/Stable/"; the no-argument constructor
     * always uses "/Stable/".
     */
    public CoreConnection(boolean test) {
    	if (test) {
    		server = BASE_SERVER.concat("/Development/");
    	} else server = BASE_SERVER.concat("/Stable/");
	}
    
    public CoreConnection() {
    	server = BASE_SERVER.concat("/Stable/");
	}

    public JSONObject connectPOST(String page, Map<String, Object> param)throws CoreException {
        try {
            String params = constructParamPOST(param);
            //Serveix per fer la petició utilitzant AsyncTask
            return new CoreConnectionBackground().execute(page, params, server).get();

        } catch (Exception e) {
            // Every failure, including an interrupted wait, reaches callers as a CoreException
            // that carries only the message.
            throw new CoreException(e.getMessage());
        }
    }

    private String constructParamPOST(Map<String, Object> param) throws UnsupportedEncodingException {
        if (param.isEmpty()) {
            return "";
        }

        StringBuilder paramText = new StringBuilder();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Each entry becomes "&key=value" with only the value URL-encoded, so a non-empty body
            // starts with "&"; e.g. {accName="a b", password="x"} gives "&accName=a+b&password=x",
            // and a list value is sent as its toString text.
            paramText.append("&" + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }

        return paramText.toString();
    }


}
