/*
 * Checks IntercomMibServer.handle_c4mib by feeding it hand-built IntercomMib messages and
 * comparing the MIBResult it returns, then reading side effects back from the IntercomSignaling
 * singleton or the server's write queue. The constructor fetches both singletons into static
 * fields that every test method uses. Tests that need V1_ERROR first detach signaling with
 * set_signaling(null) and then re-attach IntercomSignaling.get_instance(). TestHandleMib and
 * TestPingMib do not change the signaling, so they run against whatever the previous test left
 * attached.
 */
package com.galdetix.intercom.service.signaling;

import org.junit.Assert;

import java.io.IOException;

public class TestIntercomMibServer 
{
    private static final String TAG = "TestIntercomMibServer";
    
    /**
     * Static, so they are shared by all instances, and each new instance fetches them again and
     * overwrites them.
     */
    private static IntercomMibServer ims_;
    private static IntercomSignaling iso_;
    
    public TestIntercomMibServer()
    {
       // Signaling is fetched first. If that fails, the method returns before the server is
       // fetched, so ims_ keeps its earlier value (null on the first construction) and the tests
       // fail on their first use of it.
       try {
            iso_ = IntercomSignaling.get_instance();
        } 
       catch(IOException e) {
            System.out.printf("TestIntercomMibServer: IntercomSignaling instance not created '" + e.getMessage() + "'");
            return;
        }
       
        try {
             ims_ = IntercomMibServer.get_instance();
        } catch(IOException e) {
             System.out.printf("TestIntercomMibServer: IntercomMIBServer instance not created '" + e.getMessage() + "'");
             return;
        }
    }
    public void TestDevNameMib() throws IOException
    {
        // With signaling detached, even a two-parameter "s" message, which succeeds later in this
        // test, yields V1_ERROR.
        ims_.set_signaling(null);
        IntercomMib mib0 = new IntercomMib("s", 0, "c4.ic.devname");
        mib0.add_param("UserName");
        mib0.add_param("DeviceName");
        
        Assert.assertTrue(null, (ims_.handle_c4mib(mib0) == IntercomMibServer.MIBResult.V1_ERROR));
        
        // The assertions at the end read through iso_, so they rely on get_instance returning the
        // same object that is handed to the server here.
        ims_.set_signaling(IntercomSignaling.get_instance());
        IntercomMib mib1 = new IntercomMib("s", 1, "c4.ic.devname");
        // One parameter here and three below both give BAD_VALUE, so devname accepts exactly two
        // parameters.
        mib1.add_param("UserName");        
        
        Assert.assertTrue(null, (ims_.handle_c4mib(mib1) == IntercomMibServer.MIBResult.BAD_VALUE));

        IntercomMib mib2 = new IntercomMib("s", 2, "c4.ic.devname");
        mib2.add_param("UserName");
        mib2.add_param("DeviceName");
        mib2.add_param("extra-arg");
        
        Assert.assertTrue(null, (ims_.handle_c4mib(mib2) == IntercomMibServer.MIBResult.BAD_VALUE));
        
        // The parameter count is correct here, but type "g" gives WRONG_TYPE.
        IntercomMib mib3 = new IntercomMib("g", 3, "c4.ic.devname");
        mib3.add_param("UserName");
        mib3.add_param("DeviceName");
        
        Assert.assertTrue(null, (ims_.handle_c4mib(mib3) == IntercomMibServer.MIBResult.WRONG_TYPE));
        
        IntercomMib mib4 = new IntercomMib("s", 4, "c4.ic.devname");
        mib4.add_param("UserName");
        mib4.add_param("DeviceName");
        
        // On success the first parameter becomes the signaling object's user name and the second
        // its device name, as the next two checks read back.
        Assert.assertTrue(null, (ims_.handle_c4mib(mib4) == IntercomMibServer.MIBResult.SUCCESS));
        Assert.assertTrue(null, (iso_.user_name().equals("UserName")));
        Assert.assertTrue(null, (iso_.device_name().equals("DeviceName")));
    }

    /**
     * None of these messages carries parameters. Every pairing of these MIB names and types must
     * come back as UNHANDLED_MIB.
     */
    public void TestHandleMib()
    {
        IntercomMib mib0 = new IntercomMib("g", 0, "c4.ic.err");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib0) == IntercomMibServer.MIBResult.UNHANDLED_MIB));
        
        IntercomMib mib1 = new IntercomMib("i", 1, "c4.ic.err");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib1) == IntercomMibServer.MIBResult.UNHANDLED_MIB));

        IntercomMib mib2 = new IntercomMib("s", 2, "c4.ic.ready");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib2) == IntercomMibServer.MIBResult.UNHANDLED_MIB));
        
        IntercomMib mib3 = new IntercomMib("t", 3, "c4.ic.ready");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib3) == IntercomMibServer.MIBResult.UNHANDLED_MIB));

        IntercomMib mib4 = new IntercomMib("b", 4, "c4.ic.sip.invite");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib4) == IntercomMibServer.MIBResult.UNHANDLED_MIB));
                
        IntercomMib mibu = new IntercomMib("u", 5, "c4.ic.sip.invite");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibu) == IntercomMibServer.MIBResult.UNHANDLED_MIB));
    }

    public void TestPingMib()
    {
        // Type "i" with one extra parameter gives BAD_VALUE, type "t" gives WRONG_TYPE, and type
        // "i" with no parameters succeeds.
        IntercomMib mibq = new IntercomMib("i", 1, "c4.ic.ping");
        mibq.add_param("extra-arg");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibq) == IntercomMibServer.MIBResult.BAD_VALUE));
        
        IntercomMib mibt = new IntercomMib("t", 2, "c4.ic.ping");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibt) == IntercomMibServer.MIBResult.WRONG_TYPE));
        
        IntercomMib mibi = new IntercomMib("i", 3, "c4.ic.ping");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibi) == IntercomMibServer.MIBResult.SUCCESS));
    }


    public void TestSessionMib() throws IOException
    {
        // With no signaling attached, a parameterless "g" request yields V1_ERROR.
        ims_.set_signaling(null);
        
        IntercomMib mib0 = new IntercomMib("g", 0, "c4.ic.sip.session");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib0) == IntercomMibServer.MIBResult.V1_ERROR));
        
        ims_.set_signaling(IntercomSignaling.get_instance());
        IntercomMib mibq = new IntercomMib("g", 1, "c4.ic.sip.session");
        // Session takes no parameters, so a single extra one gives BAD_VALUE, and type "s" gives
        // WRONG_TYPE.
        mibq.add_param("extra-arg");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibq) == IntercomMibServer.MIBResult.BAD_VALUE));
        
        IntercomMib mibw = new IntercomMib("s", 2, "c4.ic.sip.session");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibw) == IntercomMibServer.MIBResult.WRONG_TYPE));

        IntercomMib mibg = new IntercomMib("g", 3, "c4.ic.sip.session");
        // SUCCESS_NO_RESPONSE here means the handler queued its own reply, which the next steps
        // take off the write queue and parse.
        Assert.assertTrue(null, (ims_.handle_c4mib(mibg) == IntercomMibServer.MIBResult.SUCCESS_NO_RESPONSE));
        
        // The response to the GET is left on the write queue
        String s = ims_.get_write_queue().remove();
        // Every CR-LF pair is removed before the text is handed to parse.
        s = s.replaceAll("\r\n", "");
        IntercomMib mibz = IntercomMib.parse(s);
        // The reply must match the request: type "r", the same seqn 3, the same MIB name, error
        // "000" and "00" as its first parameter.
        Assert.assertTrue(null, (mibz.get_type().equals("r")));
        Assert.assertTrue(null, (mibz.get_seqn() == 3));
        Assert.assertTrue(null, (mibz.get_error().equals("000")));
        Assert.assertTrue(null, (mibz.get_mib().equals("c4.ic.sip.session")));
        Assert.assertTrue(null, (mibz.get_params().get(0).equals("00")));
    }
    
    public void TestSipProxyMib() throws IOException
    {
        ims_.set_signaling(null);
        
        // Sipproxy needs exactly one parameter: none or two give BAD_VALUE, and type "g" gives
        // WRONG_TYPE even with one parameter.
        IntercomMib mib0 = new IntercomMib("s", 0, "c4.ic.sipproxy");
        mib0.add_param("192.168.153.125");
        Assert.assertTrue(null, (ims_.handle_c4mib(mib0) == IntercomMibServer.MIBResult.V1_ERROR));
        
        ims_.set_signaling(IntercomSignaling.get_instance());
        IntercomMib mibq1 = new IntercomMib("s", 1, "c4.ic.sipproxy");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibq1) == IntercomMibServer.MIBResult.BAD_VALUE));
        
        IntercomMib mibq2 = new IntercomMib("s", 2, "c4.ic.sipproxy");
        mibq2.add_param("192.168.153.125");
        mibq2.add_param("extra-arg");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibq2) == IntercomMibServer.MIBResult.BAD_VALUE));
        
        IntercomMib mibw = new IntercomMib("g", 3, "c4.ic.sipproxy");
        mibw.add_param("192.168.153.125");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibw) == IntercomMibServer.MIBResult.WRONG_TYPE));

        IntercomMib mibz = new IntercomMib("s", 4, "c4.ic.sipproxy");
        mibz.add_param("192.168.153.125");
        Assert.assertTrue(null, (ims_.handle_c4mib(mibz) == IntercomMibServer.MIBResult.SUCCESS));

        // A successful set stores its single parameter as the signaling object's SIP server
        // address.
        Assert.assertTrue(null, (iso_.sip_server_address().equals("192.168.153.125")));        
    }
    
    

}
