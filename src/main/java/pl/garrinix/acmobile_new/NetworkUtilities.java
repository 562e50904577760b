/*
 * Wraps the server's SOAP calls for login, vehicle lists, vehicle statuses, position history, trip
 * reports and on-demand status requests. Each call builds a request object under one shared
 * namespace, sends it over HTTP to URL under an action name, and then reads the envelope body.
 * Every data call turns a server fault into an AC2ServerError whose code comes from a hex fault
 * string, and fills either a fresh map or a list the caller passes in. Login alone runs on a
 * background thread and posts its outcome back to LoginActivity through a Handler, while the other
 * calls block and must be run off the UI thread by the caller.
 */
package pl.garrinix.acmobile_new;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import pl.garrinix.acmobile_new.acount.LoginActivity;
import pl.garrinix.acmobile_new.model.HistoryRecord;
import pl.garrinix.acmobile_new.model.ReportRecord;
import pl.garrinix.acmobile_new.model.VehicleObj;
import pl.garrinix.acmobile_new.model.VehicleStatuses;

/**
 * Provides utility methods for interacting with the authenticator backend
 * server.
 */
public class NetworkUtilities {
    /** URL of the server's SOAP service; the system property ac2.url points it elsewhere. */
    static String URL = System.getProperty("ac2.url", "http://ws.example/axis2/services/Mobile");

    /**
     * Namespace shared by every request; each pair below holds a request element name (the _METHOD
     * or _METOD value given to SoapObject) and the action string given to HttpTransportSE.call,
     * and both must match what the server expects.
     */
    static String NAMESPACE = "http://io.mobile.ws.ac2.garrinix.pl";

    static String LOGIN_ACTION = "logonU";
    static String LOGIN_METHOD = "lurq";

    static String GET_OBJECTS_ACTION = "getObjects";
    static String GET_OBJECTS_METHOD = "gorq";

    static String GET_STATUSES_METOD = "gsrq";
    static String GET_STATUSES_ACTION = "getStatuses";

    static String GET_HISTORY_METOD = "ghsrq";
    static String GET_HISTORY_ACTION = "getHistoryStatus";

    static String GET_REPORT_METOD = "gtrdrq";
    static String GET_REPORT_ACTION = "getTripReportData";

    static String STATUS_REQUEST_METOD = "gdrrq";
    static String STATUS_REQUEST_ACTION = "getDevResponse";


    /**
     * Send the result to the specified Handler with the specified Context.
     *
     * @param result The authentication result.
     * @param handler The Handler to send the result to.
     * @param context The login activity.
     * @param e The server error describing the outcome.
     */
    private static void sendResult(final String result, final Handler handler,
                                   final LoginActivity context, final AC2ServerError e) {
        // Without both a handler and an activity there is nowhere to deliver the result, so the
        // outcome is silently dropped; authenticate still returns its value either way.
        if (handler == null || context == null) {
            return;
        }
        // Posting through the handler runs the callback on the handler's thread, normally the UI
        // thread, instead of the network thread that calls this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                context.onAuthenticationResult(result, e);
            }
        });
    }



    /**
     * Returns null, not an empty map, when the body is null or holds no properties, so callers
     * must check for null; ts is sent as given and is not read back.
     */
    public static Map<Integer, VehicleObj> getVehicles(String token, int ts) throws IOException, XmlPullParserException, AC2ServerError {
        Map<Integer, VehicleObj> list = null;
        SoapObject request = new SoapObject(NAMESPACE, GET_OBJECTS_METHOD);
        request.addProperty("sessionId", token);
        request.addProperty("ts", ts);
        // 100 matches the library's SOAP 1.0 envelope version; every request in this class uses
        // the same value.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        androidHttpTransport.call(GET_OBJECTS_ACTION, envelope);

        // A fault is checked before the body is cast to SoapObject, because a faulted body would
        // fail that cast with a ClassCastException.
        if(envelope.bodyIn instanceof SoapFault){
            SoapFault fault = (SoapFault) envelope.bodyIn;
            int ec = AC2ServerError.UNKNOWN;
            // Fault strings like "0x1A" become code 26 by parsing the digits after "0x" as
            // hexadecimal; any other text leaves UNKNOWN, and non-hex digits after "0x" throw
            // NumberFormatException instead of AC2ServerError.
            if(fault.faultstring.startsWith("0x"))
                ec = Integer.parseInt(fault.faultstring.substring(2), 16);
            throw new AC2ServerError(ec);
        }else{
            SoapObject result = (SoapObject) envelope.bodyIn;
            if (result != null) {
                int totalCount = result.getPropertyCount();
                if(totalCount > 0){
                    list = new HashMap<Integer, VehicleObj>();
                    for (int detailCount=0; detailCount < totalCount; detailCount++) {
                        // Only nested objects become vehicles; scalar properties in the body are
                        // skipped by the instanceof check.
                        Object soap_o = result.getProperty(detailCount);
                        if(soap_o instanceof SoapObject){
                            SoapObject pojoSoap = (SoapObject)soap_o;
                            VehicleObj veh = new VehicleObj();

                            // The fields i, n and t are read with getProperty, so a missing field
                            // throws rather than defaulting, and a non-numeric i or t throws
                            // NumberFormatException.
                            veh.id = Integer.parseInt(pojoSoap.getProperty("i").toString());
                            veh.name = pojoSoap.getProperty("n").toString();
                            veh.type = Integer.parseInt(pojoSoap.getProperty("t").toString());

                            // Keyed by vehicle id, so a repeated id keeps only the last record;
                            // getStatuses later looks names and types up in this map.
                            list.put(veh.id, veh);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Connects to the server, authenticates the provided user name, company
     * and password, and posts the result to the calling activity.
     *
     * @param name The user's username
     * @param company The user's company
     * @param password The user's password
     * @param handler The hander instance from the calling UI thread.
     * @param context The context of the calling Activity.
     * @return The session token, or null on failure.
     */
    public static String authenticate(String name, String company, String password,
            final Handler handler, final LoginActivity context) {


        // Stays null on every failure path, so the result sent to the activity is null whenever
        // the error is not OK.
        String token = null;

        SoapObject request = new SoapObject(NAMESPACE, LOGIN_METHOD);
        request.addProperty("c", company);
        request.addProperty("u", name);
        request.addProperty("p", password);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.setOutputSoapObject(request);
        // Network, parse and cast errors are all caught here and reported through sendResult, so
        // this method never throws and the caller learns of failure only through the callback or
        // the null return.
        try{
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(LOGIN_ACTION, envelope);

            if(envelope.bodyIn instanceof SoapFault){
                SoapFault fault = (SoapFault) envelope.bodyIn;
                int ec = AC2ServerError.UNKNOWN;
                if(fault.faultstring.startsWith("0x"))
                    ec = Integer.parseInt(fault.faultstring.substring(2), 16);
                sendResult(token, handler, context, new AC2ServerError(ec));
                return null;
            }else{
                SoapObject result = (SoapObject) envelope.bodyIn;
                if (result != null) {
                    // Success is decided only by a non-null body; the token is whatever the
                    // sessionId property holds.
                    token = result.getPropertyAsString("sessionId");
                    sendResult(token, handler, context, new AC2ServerError(AC2ServerError.OK));
                    return token;
                }
            }
        } catch (Exception e) {
            sendResult(token, handler, context, new AC2ServerError(e));
            return null;
        }

        // Reached only when the body is neither a fault nor a SoapObject-bearing result (a null
        // body), which is reported as UNKNOWN with a null token.
        sendResult(token, handler, context, new AC2ServerError(AC2ServerError.UNKNOWN));
        return token;
    }

    /**
     * Perform 'user' authentication for particular server.
     *
     * @param username The user's username or email.
     * @param company The user's company.
     * @param password The user's password.
     * @param handler The handler instance from the calling UI thread.
     * @param context The context of the calling Activity.
     */
    public static Thread attemptAuth(final String username, final String company,
            final String password, final Handler handler, final LoginActivity context) {
        // The returned Thread lets the caller keep a handle on the running login; the result
        // itself arrives only through sendResult.
        final Runnable runnable = new Runnable() {
            public void run() {
                authenticate(username, company, password, handler, context);
            }
        };
        // run on background thread.
        return NetworkUtilities.performOnBackgroundThread(runnable);
    }

    /**
     * Execute the request in background thread.
     *
     * @param runnable The runnable instance containing network mOperations to
     *        be executed.
     * @return Thread The Thread on which the mOperations are executed.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        // A new thread is created and started on every call, with no pooling or limit on how many
        // run at once.
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Sends one oid property per vehicle in vehObjs, appends parsed statuses to stats, and returns
     * the server's new timestamp, which callers can pass back as mTs on the next call.
     */
    public static long getStatuses(String authtoken, Map<Integer, VehicleObj> vehObjs, List<VehicleStatuses> stats, long mTs) throws AC2ServerError, IOException, XmlPullParserException {
        SoapObject request = new SoapObject(NAMESPACE, GET_STATUSES_METOD);
        request.addProperty("sessionId", authtoken);
        request.addProperty("ts", mTs);
        // Repeated properties with the same name oid make up the list of vehicles asked about; an
        // empty map sends no oid at all.
        for(VehicleObj obj: vehObjs.values())
            request.addProperty("oid", obj.id);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        androidHttpTransport.call(GET_STATUSES_ACTION, envelope);

        if(envelope.bodyIn instanceof SoapFault){
            SoapFault fault = (SoapFault) envelope.bodyIn;
            int ec = AC2ServerError.UNKNOWN;
            if(fault.faultstring.startsWith("0x"))
                ec = Integer.parseInt(fault.faultstring.substring(2), 16);
            throw new AC2ServerError(ec);
        }else{
            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                int totalCount = response.getPropertyCount();
                // The returned timestamp is overwritten from the response before records are
                // parsed; if the response has no ts the fallback 0 is returned, and on a null body
                // the incoming mTs is returned unchanged.
                mTs = Long.parseLong(response.getPropertySafelyAsString("ts", 0));
                if(totalCount > 0){
                    for (int detailCount=0; detailCount < totalCount; detailCount++) {
                        Object soap_o = response.getProperty(detailCount);
                        if(soap_o instanceof SoapObject){
                            SoapObject pojoSoap = (SoapObject)soap_o;
                            VehicleStatuses vehstat = new VehicleStatuses();

                            // Missing ids fall back to -1, which parses cleanly but will match no
                            // vehicle in the map.
                            vehstat.stat_id = Integer.parseInt(pojoSoap.getPropertySafelyAsString("i", -1));
                            vehstat.id = Integer.parseInt(pojoSoap.getPropertySafelyAsString("oi", -1));

                            // Each status must name a vehicle present in vehObjs; if the oi value
                            // is not a key, get returns null and this dereference throws
                            // NullPointerException.
                            vehstat.name = vehObjs.get(vehstat.id).name;
                            vehstat.type = vehObjs.get(vehstat.id).type;

                            vehstat.ts = Long.parseLong(pojoSoap.getPropertySafelyAsString("ts", 0));
                            // Narrowed to short after parsing as int, so values beyond the short
                            // range wrap, for example 40000 becomes -25536.
                            vehstat.gps = (short)Integer.parseInt(pojoSoap.getPropertySafelyAsString("gps", 0));
                            vehstat.location = pojoSoap.getPropertySafelyAsString("l", "");
                            vehstat.angle = (short)Integer.parseInt(pojoSoap.getPropertySafelyAsString("a", 0));
                            vehstat.vehocity = (short)Integer.parseInt(pojoSoap.getPropertySafelyAsString("v", 0));
                            vehstat.lon = Double.parseDouble(pojoSoap.getPropertySafelyAsString("lon", 0.0));
                            vehstat.lat = Double.parseDouble(pojoSoap.getPropertySafelyAsString("lat", 0.0));
                            String s = pojoSoap.getPropertySafelyAsString("ign", "");
                            // Ignition is three-state: exact text "true" or "false" sets the
                            // Boolean, while anything else, including a missing field, leaves it
                            // null.
                            if(s.equals("true")){
                                vehstat.ignition = true;
                            }else if(s.equals("false")){
                                vehstat.ignition = false;
                            }else
                                vehstat.ignition = null;

                            //driver data
                            s = pojoSoap.getPropertySafelyAsString("dn", "anyType{}");
                            // Each driver field is set only when the value differs from the
                            // anyType{} text used as the default here, so absent driver data
                            // leaves these fields at their VehicleStatuses defaults.
                            if(!s.equals("anyType{}"))
                                vehstat.driver_name = s;
                            s = pojoSoap.getPropertySafelyAsString("dlm", "anyType{}");
                            if(!s.equals("anyType{}"))
                                vehstat.login_method = Integer.parseInt(s);
                            s = pojoSoap.getPropertySafelyAsString("dpn", "anyType{}");
                            if(!s.equals("anyType{}"))
                                vehstat.tel_number = s;

                            stats.add(vehstat);
                        }
                    }
                }
            }
        }
        return mTs;
    }

    /**
     * The range from..to is sent as od and do; records are appended to stats in response order,
     * and nothing is cleared first.
     */
    public static void getHistory(String authtoken, int veh_id, long from, long to, List<HistoryRecord> stats) throws AC2ServerError, IOException, XmlPullParserException {

        SoapObject request = new SoapObject(NAMESPACE, GET_HISTORY_METOD);
        request.addProperty("sessionId", authtoken);
        request.addProperty("oid", veh_id);
        request.addProperty("od", from);
        request.addProperty("do", to);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        androidHttpTransport.call(GET_HISTORY_ACTION, envelope);

        if(envelope.bodyIn instanceof SoapFault){
            SoapFault fault = (SoapFault) envelope.bodyIn;
            int ec = AC2ServerError.UNKNOWN;
            if(fault.faultstring.startsWith("0x"))
                ec = Integer.parseInt(fault.faultstring.substring(2), 16);
            throw new AC2ServerError(ec);
        }else{
            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                int totalCount = response.getPropertyCount();

                if(totalCount > 0){
                    for (int detailCount=0; detailCount < totalCount; detailCount++) {
                        Object soap_o = response.getProperty(detailCount);
                        if(soap_o instanceof SoapObject){
                            SoapObject pojoSoap = (SoapObject)soap_o;

                            HistoryRecord hr = new HistoryRecord();

                            hr.ts = Long.parseLong(pojoSoap.getPropertySafelyAsString("ts", 0));
                            hr.lon = Double.parseDouble(pojoSoap.getPropertySafelyAsString("lon", 0.0));
                            hr.lat = Double.parseDouble(pojoSoap.getPropertySafelyAsString("lat", 0.0));
                            // The default 0 yields "0" when sp is missing, while the anyType{}
                            // text leaves hr.sp untouched; other non-short text throws
                            // NumberFormatException.
                            String tmp = pojoSoap.getPropertySafelyAsString("sp", 0);
                            if(!tmp.equals("anyType{}"))
                                hr.sp = Short.parseShort(tmp);
                            stats.add(hr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for any non-fault, non-null reply regardless of its content, and false only
     * when the body is null.
     */
    public static boolean statusRequest(String authtoken, int veh_id) throws IOException, XmlPullParserException, AC2ServerError {

        SoapObject request = new SoapObject(NAMESPACE, STATUS_REQUEST_METOD);
        request.addProperty("sessionId", authtoken);
        request.addProperty("i", veh_id);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        androidHttpTransport.call(STATUS_REQUEST_ACTION, envelope);

        if(envelope.bodyIn instanceof SoapFault){
            SoapFault fault = (SoapFault) envelope.bodyIn;
            int ec = AC2ServerError.UNKNOWN;
            if(fault.faultstring.startsWith("0x"))
                ec = Integer.parseInt(fault.faultstring.substring(2), 16);
            throw new AC2ServerError(ec);
        }else{
            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the caller's list with trip segments for one vehicle between from and to, with the
     * same od/do naming as getHistory.
     */
    public static void getReport(String authtoken,
                                 int veh_id,
                                 long from,
                                 long to,
                                 List<ReportRecord> list) throws AC2ServerError, IOException, XmlPullParserException {
        SoapObject request = new SoapObject(NAMESPACE, GET_REPORT_METOD);
        request.addProperty("sessionId", authtoken);
        request.addProperty("oid", veh_id);
        request.addProperty("od", from);
        request.addProperty("do", to);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        androidHttpTransport.call(GET_REPORT_ACTION, envelope);

        if(envelope.bodyIn instanceof SoapFault){
            SoapFault fault = (SoapFault) envelope.bodyIn;
            int ec = AC2ServerError.UNKNOWN;
            if(fault.faultstring.startsWith("0x"))
                ec = Integer.parseInt(fault.faultstring.substring(2), 16);
            throw new AC2ServerError(ec);
        }else{
            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                int totalCount = response.getPropertyCount();

                if(totalCount > 0){
                    for (int detailCount=0; detailCount < totalCount; detailCount++) {
                        Object soap_o = response.getProperty(detailCount);
                        if(soap_o instanceof SoapObject){
                            SoapObject pojoSoap = (SoapObject)soap_o;

                            ReportRecord rr = new ReportRecord();

                            rr.det = pojoSoap.getPropertySafelyAsString("det", "");
                            // The fallback "0" keeps parseInt from failing on a missing distance.
                            rr.dis = Integer.parseInt(pojoSoap.getPropertySafelyAsString("dis", "0"));
                            rr.tsEnd = Long.parseLong(pojoSoap.getPropertySafelyAsString("tsStop", 0));
                            rr.tsStart = Long.parseLong(pojoSoap.getPropertySafelyAsString("tsStart", 0));
                            // Only the exact text "true" marks a drive segment; a missing typ or
                            // any other value is treated as a stop.
                            String tmp = pojoSoap.getPropertySafelyAsString("typ", "false");
                            if(tmp.equals("true"))
                                rr.type = ReportRecord.DRIVE;
                            else
                                rr.type = ReportRecord.STOP;
                            list.add(rr);
                        }
                    }
                }
            }
        }
    }

}
