/*
 * Replaces the base parsing with its own pull loop, which stops at the closing c4soap tag, at end
 * of document, or on any exception. A query_id tag stores its text as the query ID on the command
 * given to setCommand. An error_code tag stores its integer. Each then calls OnQueryComplete on
 * the command's agent. setCommand must be called before parse, since _command is used without a
 * null check.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.GetHistoryCommand;
import com.galdetix.util.Ln;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BeginHistoryQueryParser extends ResponseParser {

    public static final String TAG = "BeginHistoryQueryParser";

    private GetHistoryCommand _command;

    @Override
    public void parse(XmlPullParser parser) {

        boolean done = false;

        do {
            try {

                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {

                    String startTag = parser.getName();

                    if (startTag.equalsIgnoreCase("query_id")) {

                        // move from the tag to its text
                        parser.next();
                        // After the extra next(), getText gives the element's text only when text
                        // directly follows the start tag.
                        _command.setQueryID(parser.getText());
                        _command.getAgent().OnQueryComplete();
                    }
                    else if (startTag.equalsIgnoreCase("error_code")) {

                        // move from the tag to its text
                        parser.next();
                        // Non-numeric text makes parseInt throw; the catch below logs it and ends
                        // parsing before OnQueryComplete is called.
                        _command.setErrorCode(Integer.parseInt(parser.getText()));
                        _command.getAgent().OnQueryComplete();
                    }

                }
                else if (eventType == XmlPullParser.TEXT) {
                    parser.getText();
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // test for end of the packet
                    done = parser.getName().equalsIgnoreCase("c4soap");
                }
                else if (eventType == XmlPullParser.END_DOCUMENT) {
                    // Leaving here also ends a response that has no closing c4soap tag, since
                    // next() keeps returning END_DOCUMENT once it is reached.
                    break;
                }

            } catch (XmlPullParserException e) {
                // A pull-parser error is logged and stops the loop, so the rest of the response is
                // not read.
                Ln.e("Security",e, "Problem with pull parser");
                break;
            } catch (Exception exception) {
                // Exceptions from the command or its agent are caught here too, and they end the
                // loop the same way.
                Ln.e("Security",exception);
                break;
            }

        } while (!done);
    }

    public void setCommand(GetHistoryCommand command) {
        _command = command;
    }
}
