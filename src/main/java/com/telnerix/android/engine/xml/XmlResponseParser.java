/*
 * Builds a ZgRespond from a UTF-8 XML stream using android.sax listeners: parse wires listeners
 * onto the actions and view children of a ZgRespond root, then a single SAX pass fills the result
 * as elements arrive. Actions are appended in document order, and each message and param is
 * attached to whichever action started last. Any exception during parsing makes the result null.
 */
package com.telnerix.android.engine.xml;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.telnerix.android.engine.xml.pojo.flow.ZgAction;
import com.telnerix.android.engine.xml.pojo.flow.ZgParam;
import com.telnerix.android.engine.xml.pojo.flow.ZgRespond;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class XmlResponseParser {

    public ZgRespond parse(InputStream is) {

        ZgRespond zgRespond = new ZgRespond();

        zgRespond.setActionsList(new ArrayList<ZgAction>());

        RootElement respondRoot = new RootElement("ZgRespond");

        Element respondActions = respondRoot.getChild("actions");
        Element respondView = respondRoot.getChild("view");

        // The listeners must be set before Xml.parse runs, because the root's content handler
        // dispatches events to them during that single pass.
        parseZgActions(respondActions, zgRespond);
        parseZgView(respondView, zgRespond);


        try {
            Xml.parse(is, Xml.Encoding.UTF_8, respondRoot.getContentHandler());
        } catch (Exception e) {
            zgRespond = null;
        }

        return zgRespond;
    }

    private void parseZgActions(Element nodeElem, final ZgRespond node) {

        // Only action elements directly under actions match, and message and params are matched as
        // children of each action.
        Element respondAction = nodeElem.getChild("action");

        Element respondMessage = respondAction.getChild("message");
        Element respondParams = respondAction.getChild("params");

        respondAction.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {

                ZgAction action = new ZgAction();

                // ZgAction Attributes
                String type = attributes.getValue("type");
                String url = attributes.getValue("url");
                String eventId = attributes.getValue("eventId");

                action.setType(type);
                action.setUrl(url);
                action.setEventId(eventId);

                // ZgAction elements
                action.setParamsList(new ArrayList<ZgParam>());


                // Adding the action when its start tag is seen, before any nested element, is what
                // lets the message and param listeners find it as the last entry.
                node.getActionsList().add(action);
            }
        });

        respondMessage.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {

                // With actions A then B, a message inside B arrives when the size is 2, so it
                // lands on index 1, which is B.
                int len = node.getActionsList().size();

                // Add message to the last actions element - (length -1)

                node.getActionsList().get(len - 1).setMessage(body.trim());
            }
        });

        respondParams.getChild("param").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {

                ZgParam param = new ZgParam();

                String name = attributes.getValue("name");
                String value = attributes.getValue("value");

                param.setName(name);
                param.setValue(value);

                int len = node.getActionsList().size();
                ZgAction action = node.getActionsList().get(len - 1);

                action.getParamsList().add(param);
            }
        });
    }

    private void parseZgView(Element nodeElem, final ZgRespond node) {

        // The view text is stored as received, without the trim applied to messages.
        nodeElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                node.setView(body);
            }
        });

    }
}
