/*
 * Sends an asynchronous END_QUERY device command that names the history query to close, and
 * expects no reply.
 */
package com.galdetix.director.command;

public class EndHistoryQueryCommand extends SendToDeviceCommand {
	private String _queryId;
	
	public EndHistoryQueryCommand() {
		super();
		_queryId="";
	}
	
	@Override
	public String getCommandString(long seq) {
		// The send-to-device fields are set here, just before the parent renders them, so the
		// latest query id is the one sent; every call sets them again.
		this.setAsync(true);
		this.setExpectsResponse(false);
		this.setExtraParameters("<param><name>QUERY_ID</name><value type=\"STRING\"><static>"+ _queryId + "</static></value></param>");
		this.setCommand("END_QUERY"); 
		
		return super.getCommandString(seq);

	}
	
	public void setQueryId(String queryId) {
		_queryId = queryId;
	}
	
	@Override
	public boolean requiresResponse(){
		return false;
	}
}
