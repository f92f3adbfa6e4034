/*
 * Builds the synchronous GetVersionInfo c4soap request, tagged with the caller's transaction
 * number, and pairs it with the version-info parser because a reply is required.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetVersionInfoCommand extends Command {

    protected GetVersionInfoCommand() {
        _responseType = 1;
        setIsForAuthentication(true);
    }

    @Override
    public String getCommandString(long nTransID) {
        // Example: nTransID 7 gives seq="7" with async set to False.
        return "<c4soap name=\"GetVersionInfo\" async=\"False\" seq=\"" + nTransID + "\"/>";
    }

    @Override
    public ResponseParser getParser() {
        return ParserFactory.GetVersionInfoProvider.get();
    }

    @Override
    public boolean requiresResponse() {
        return true;
    }
}
