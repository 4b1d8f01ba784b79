/*
 * Makes one SOAP 1.1 call to a web method named call and returns the reply as text. The
 * constructor reads the namespace, SOAP action, base URL, app id and app key from string
 * resources, adds the given URL to the base one, and keeps the parameter map. callSoap sends each
 * map entry as a string property, adds an auth header with the app id and key, and returns
 * failures as text instead of throwing.
 */
package com.login.account;

import android.content.Context;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ndk.NDK_util;
import com.galvevik.dountapp.utils.crypto.AesDecryptor;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class SoapCallTask implements Callable {

    protected String appId;
    protected String appKey;
    private String serviceUrl;
    private HashMap<String, String> params = null;
    /**
     * namespace and soapAction are static, so every new task overwrites them for all instances.
     */
    private static String namespace;
    private static String soapAction;
    private Context context;

    public SoapCallTask(Context context,String serviceUrl,
                        HashMap<String, String> params) {
        super();
        this.context = context;
        NDK_util ndkUtil = new NDK_util();
        AesDecryptor	cryptoHelper = new AesDecryptor(context);
        namespace = ndkUtil.process(context.getString(R.string.NAMESPACE));
        soapAction = ndkUtil.process(context.getString(R.string.SOAP_ACTION));
        this.serviceUrl = ndkUtil.process(context.getString(R.string.serviceURL1));
        this.appId = ndkUtil.process(context.getString(R.string.APP_ID_value));
        this.appKey = ndkUtil.process(context.getString(R.string.APP_KEY_value));
        this.appId = cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),appId );
        this.appKey = cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),appKey );
        // The final address is the resource base URL followed by the argument.
        this.serviceUrl += serviceUrl;
        this.params = params;
    }

    @Override
    public Object call() {
        return this.callSoap();
    }

    public String callSoap() {
        // Callers compare against this exact text; an unknown host also gives it, while other
        // failures return the exception's toString.
        String hasResponse = "access network problem";
        SoapObject soapObject = new SoapObject(namespace, "call");
        for (String key : params.keySet()) {
            PropertyInfo property = new PropertyInfo();
            property.setName(key);
            property.setValue(params.get(key));
            property.setType(String.class);
            soapObject.addProperty(property);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // The header element named by R.string.authheader declares the namespace as its xmlns and
        // holds AppID and AppKey children with the values decrypted in the constructor.
        Element f = new Element().createElement(namespace, context.getString(R.string.authheader));
        Element[] header = { f };
        header[0].setAttribute("", "xmlns", namespace);
        Element v1 = new Element().createElement(namespace, context.getString(R.string.AppID));
        v1.addChild(Node.TEXT, appId);
        header[0].addChild(Node.ELEMENT, v1);
        Element v2 = new Element().createElement(namespace, context.getString(R.string.AppKey));
        v2.addChild(Node.TEXT, appKey);
        header[0].addChild(Node.ELEMENT, v2);
        envelope.headerOut = header;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapObject);
        // The transport timeout is 7000 ms, the same as the caller's wait on the FutureTask, so
        // either one may end first.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl,7000);
        try {
            androidHttpTransport.call(soapAction + "call",
                    envelope);
            Object response = envelope.getResponse();
            // The response's toString is the text the caller checks and parses.
            hasResponse = response.toString();
        } catch (UnknownHostException e) {
            hasResponse = "access network problem";
        } catch (Exception e) {
            e.printStackTrace();
            hasResponse = e.toString();
        }
        return hasResponse;
    }
}
