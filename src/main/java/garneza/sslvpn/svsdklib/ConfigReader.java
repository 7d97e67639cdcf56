/*
 * Reads an INI-style file once, in the constructor, into one flat map. Each key is stored as
 * section and key joined by a dot, so later lookups are plain map reads with no file access.
 */
package garneza.sslvpn.svsdklib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * 读取INI格式的配置文件：[section] 下的 key=value
 */
public class ConfigReader {

    private final HashMap<String, String> mValues = new HashMap<String, String>();

    public ConfigReader(String filePath) {
        String section = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // A bracketed line sets the section for every key=value line after it. Keys that
                // come before any header are stored under an empty section, for example ".key".
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (line.indexOf('=') > 0) {
                    // The check for an '=' past index 0 skips blank lines, lines without '=', and
                    // lines with an empty key. A repeated key keeps its last value.
                    int eq = line.indexOf('=');
                    mValues.put(section + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file is only printed. The map keeps whatever was read before
            // the error, so lookups then give null or 0.
            e.printStackTrace();
        }
    }

    public String getStringValue(String section, String key) {
        return mValues.get(section + "." + key);
    }

    public int getIntValue(String section, String key) {
        String value = getStringValue(section, key);
        // An absent key gives 0. A present value that is not a decimal integer makes parseInt
        // throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }
}
