/*
 * Holds a name and a value, which toString formats as "name: value".
 */
package unnamed;

public final class NameValuePair {
    public String name;
    public String value;

    public NameValuePair(String name,String value) {
        this.name = name;
        this.value = value;
    }

    public final String toString() {
        return name + ": " + value;
    }
}
