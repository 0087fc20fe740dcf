/*
 * Fetches a text body over an HTTP GET from the configured address, and answers any login
 * challenge from the server with the stored username and password. Callers set the address and the
 * login through the three setters before they call getJSON. Each call opens a new connection,
 * installs the login as the default authenticator for the whole process, reads the whole answer as
 * UTF-8 and always disconnects afterwards.
 */
package fi.ixraro.tankkauscom;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Downloads a JSON text from the web service with a GET, answering its login challenge with the
 * saved username and password.
 */
public class downloadJson {

    private String serverURL;
    /**
     * Empty by default, so getJSON sends an empty login instead of failing when a setter was never
     * called.
     */
    private String USER_NAME = "";
    private String PASSWORD = "";

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setUsername(String username) {
        USER_NAME = username;
    }

    public void setPassword(String password) {
        PASSWORD = password;
    }

    /**
     * Returns the body of the answer, or null when the download fails (no connection, a timeout,
     * a refused login or another error status).
     */
    public String getJSON() {
        // Copied into finals at the start, so the authenticator answers with the login as it stood
        // when this call began, even if a setter runs later.
        final String user = USER_NAME;
        final char[] password = PASSWORD.toCharArray();
        HttpURLConnection urlConnection = null;
        try {
            // Authenticator.setDefault is process-wide, as in the POST tasks of the other screens.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            });

            urlConnection = (HttpURLConnection) new URL(serverURL).openConnection();
            // The read timeout is 10 s and the connect timeout is 15 s. When either one expires,
            // the resulting IOException lands in the catch and the call returns null.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops the line breaks, so a body spread over several lines comes back
            // joined into one string.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Null only when building the URL or opening the connection failed before the
            // assignment.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
