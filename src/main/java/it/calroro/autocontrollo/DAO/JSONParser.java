package it.calroro.autocontrollo.DAO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls the server and hands back the body of its answer as text; the callers parse the JSON.
 */
public class JSONParser {

    /**
     * Method 2 posts the params form-encoded in UTF-8; any other method is a plain GET of the url.
     * Returns null when the call fails.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (method == 2) {
                StringBuilder body = new StringBuilder();
                for (NameValuePair param : params) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
                    // A null value is sent as an empty one.
                    if (param.getValue() != null) body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) response.write(buffer, 0, n);
            in.close();
            return response.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
