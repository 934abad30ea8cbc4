package com.elrovan.Utils;

import java.util.Date;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Date helpers for XML Schema dateTime text.
 */
public class TDateUtils {

    /**
     * Reads an XML Schema dateTime such as 2024-03-01T10:20:30Z, with an offset such as +02:00 or
     * with fractions of a second; a value with no zone counts as UTC. Returns null for text it
     * can't read.
     */
    public static Date GetUTCDateFromXML(String value)
    {
        try
        {
            XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim());
            if(calendar.getTimezone() == DatatypeConstants.FIELD_UNDEFINED)
                calendar.setTimezone(0);
            return calendar.toGregorianCalendar().getTime();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
