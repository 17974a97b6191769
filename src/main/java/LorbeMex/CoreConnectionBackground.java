/*
 * Runs one HTTP POST off the calling thread and returns the reply parsed as a JSONObject.
 * doInBackground takes the page, body and base address in that order. backGroundPOST opens the
 * connection, writes the body and reads the reply. Failures come back as an {"error": message}
 * object rather than as an exception.
 */
package LorbeMex;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreConnectionBackground extends AsyncTask<String, Void, JSONObject> {

    private static String SERVER;
    private static String TYPE = ".php";

    @Override
    protected JSONObject doInBackground(String... request) {
        if (request.length<3) return null;
        try {
            // Stored before connect reads it; being static, it holds the value assigned most
            // recently by any task.
            SERVER = request[2];
            return backGroundPOST(request[0], request[1]);
        } catch (CoreException e) {
            JSONObject o = new JSONObject();
            try {
                // The message is text rather than a number, which is how ShopApp's error check
                // tells a transport failure from a server error code.
                o.put("error",e.getMessage());
                return o;
            } catch (JSONException e1) {
                return null;
            }
        }

    }


    private JSONObject backGroundPOST(String page, String params) throws CoreException {
        try {
            //Es crida el mètode que es connecta
            HttpURLConnection con = connect(page, params);
            //Es crida el mètode que rep la resposta
            String response = getResponse(con);
            //JSONExpection s'executa quan el que ens ha retornat el servidor no és un JSONObject
            return new JSONObject(response);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw new CoreException(e.getMessage());
        }
    }

    private HttpURLConnection connect(String page, String params) throws Exception {

        // e.g. the base address + "/Stable/" + "f_login" + ".php".
        URL url = new URL(SERVER + page + TYPE);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        //Definim algunes propietats de la connexió
        con.setRequestMethod("POST");

        // Needed before getOutputStream, which sends the written body as the POST content.
        con.setDoOutput(true);


        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(params);
        wr.flush();
        wr.close();

        return con;
    }

    private String getResponse(HttpURLConnection con) throws Exception {
        String line;
        String text = "";
        //obtenen la resposta que ha donat el servidor
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            //es recorren linia a linia i en el mateix String line s'emmagatzema
            //El resultat de la crida
            while ((line = in.readLine()) != null) {
                // Lines are joined without separators, so the reply's line breaks are dropped
                // before JSON parsing.
                text = text + line;
            }
        } finally {
            // Runs even when reading fails; an HTTP error status makes getInputStream throw, which
            // ends up as an error object.
            con.disconnect();
        }

        return text;
    }

}
