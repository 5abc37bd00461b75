/*
 * Turns an XML camera response into a list of immutable records, each holding a command number,
 * its status and its value as text. Both factory methods gather every matching element in the
 * whole document and pair them by position, so the i-th Cmd goes with the i-th Status and the i-th
 * value element.
 */
package io.live4.camera.pilot.api;

import com.vg.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CmdStatusValue {
    public final String cmd;
    public final String status;
    public final String value;


    public CmdStatusValue(String cmd, String status, String value) {
        this.cmd = cmd;
        this.status = status;
        this.value = value;
    }


    public static List<CmdStatusValue> fromDocument(Document response)
    {
        NodeList cmdList = response.getElementsByTagName("Cmd"),
                statuses = response.getElementsByTagName("Status"),
                values = response.getElementsByTagName("Value");

        // The Cmd count alone sets the list length; a document with no Cmd elements gives an empty
        // list.
        List<CmdStatusValue> values_list = new ArrayList<>(cmdList.getLength());
        for(int i=0; i < cmdList.getLength(); i++)
        {
            // Pairing relies on the three element lists lining up in document order; any extra or
            // missing Status or Value element shifts every later pair.
            String cmd = Utils.text(cmdList.item(i)),
                   status = Utils.text(statuses.item(i)),
                   value = Utils.text(values.item(i));
            values_list.add(new CmdStatusValue(cmd, status, value));
        }

        return values_list;
    }


    /**
     * Same positional pairing as fromDocument, except that the value is read from String elements
     * rather than Value elements.
     */
    public static List<CmdStatusValue> fromDocumentString(Document response)
    {
        NodeList cmdList = response.getElementsByTagName("Cmd"),
                statuses = response.getElementsByTagName("Status"),
                values = response.getElementsByTagName("String");

        List<CmdStatusValue> values_list = new ArrayList<>(cmdList.getLength());
        for(int i=0; i < cmdList.getLength(); i++)
        {
            String cmd = Utils.text(cmdList.item(i)),
                    status = Utils.text(statuses.item(i)),
                    value = Utils.text(values.item(i));
            values_list.add(new CmdStatusValue(cmd, status, value));
        }

        return values_list;
    }


    @Override
    public String toString() {
        return "{cmd='" + cmd + '\'' +
                ", status='" + status + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
