/*
 * Stand-in for ksoap2's SoapObject (no registry here serves ksoap2): a named element with an
 * ordered list of named properties, each a String or a nested SoapObject.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPropertyName(int index) {
        return names.get(index);
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    public String getPropertySafelyAsString(String name, Object defaultThing) {
        int i = names.indexOf(name);
        if (i < 0) {
            // A null default gives the text "null" here, where ksoap2 returns an empty string.
            return String.valueOf(defaultThing);
        }
        return values.get(i) == null ? "" : values.get(i).toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
