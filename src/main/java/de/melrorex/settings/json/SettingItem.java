/*
 * Wraps one JSON object and reads the values stored under the name of a SettingsParameter
 * constant. The typed readers return null when the key is missing. The generic get picks a reader
 * from the runtime type of the default value and returns that default when the key is missing.
 */
package de.melrorex.settings.json;

import de.melrorex.settings.model.SettingsParameter;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Date;

/**
 * Die ist der Parser für die Einstellungen. Hier wird ein Settingsobject ausgelesen
 * und als String integer zurückgeliefert.<br>Wenn ein Wert nicht vorhanden ist, wird null zurückgegeben.
 */
public final class SettingItem
{
    private final JsonObject json;

    SettingItem (JsonObject settings)
    {
        this.json = settings;
    }

    String get(SettingsParameter parameter)
    {
        JsonString s = this.json.getJsonString(parameter.name());
        if(s != null)
        {
            return s.getString();
        }
        return null;
    }

    Long getLong(SettingsParameter parameter)
    {
        JsonNumber number = this.json.getJsonNumber(parameter.name());
        if(number != null)
        {
            // Goes through BigDecimal, so a fractional JSON number is cut toward zero, for example
            // 12.9 becomes 12.
            return number.bigDecimalValue().longValue();
        }
        return null;
    }

    <T> T get(SettingsParameter parameter, T defaultValue)
    {
        // The branch is chosen by the runtime class of defaultValue. A null default throws
        // NullPointerException, because this pattern switch has no null case.
        return switch(defaultValue)
        {
            case Integer i -> {final JsonNumber number = this.json.getJsonNumber(parameter.name());yield number == null ? defaultValue : (T)Integer.valueOf(number.bigDecimalValue().intValue());}
            case Long i -> {final T r = (T)getLong(parameter);yield r == null ? defaultValue : r;}
            case Double i -> {final JsonNumber number = this.json.getJsonNumber(parameter.name());yield number == null ? defaultValue : (T)Double.valueOf(number.bigDecimalValue().doubleValue());}
            // The presence check comes first because the jakarta.json getBoolean throws
            // NullPointerException for a missing key.
            case Boolean i -> {if (!this.hasProperty(parameter)) {yield defaultValue;} yield (T)getBoolean(parameter);}
            case String i -> {final T v = (T)get(parameter); yield v != null ? v : defaultValue;}
            // The stored number is taken as milliseconds since the epoch and wrapped in a new
            // Date.
            case Date i -> this.hasProperty(parameter) ? (T)new Date(getLong(parameter)) : defaultValue;
            // Any other default type, such as Float or a list, is rejected here.
            default -> throw new IllegalArgumentException("Unexpected value: " + defaultValue);
        };

    }

    Boolean getBoolean(SettingsParameter parameter)
    {
        return this.json.getBoolean(parameter.name());
    }

    boolean hasProperty(SettingsParameter parameter)
    {
        // A key holding JSON null still counts as present, because get returns JsonValue.NULL for
        // it rather than Java null.
        JsonValue value = this.json.get(parameter.name());
        return value != null;
    }

    JsonArray getArray(SettingsParameter parameter)
    {
        return this.json.getJsonArray(parameter.name());
    }
}
