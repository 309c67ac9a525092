/*
 * Parses a VAST 2 ad XML into flat fields that a player reads through getters, fires tracking URLs
 * by event name, and follows wrapper redirects. parseFromString builds a DOM and calls
 * parseDocument, which walks it with XPath. parseDocument collects error, impression, click and
 * event trackers into one map, picks a media file or non-linear resource, and reads custom menu
 * extensions, click-through extensions and verification scripts. When a Wrapper names a
 * VASTAdTagURI, parseFromUri fetches it and sends the response back through parseFromString on the
 * same instance, so trackers and lists from every hop pile up in shared fields. The innermost
 * document of a redirect chain reports the result to the ParserListener, and callTracker later
 * requests the stored URLs.
 */
package com.peltevel.android.model;

import android.graphics.Color;
import android.util.Log;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OISvast2 {

    /**
     * DOM of the document being parsed; parseFromString replaces it on each wrapper hop, and
     * parseDocument queries it through XPath.
     */
    private Document document;
    /**
     * Scratch result reused by nearly every XPath query in parseDocument, so its contents only
     * mean something right after the assignment that fills it.
     */
    private NodeList nodes;

    /**
     * Hops left in the wrapper chain: each followed VASTAdTagURI uses one, and at zero the next
     * wrapper fires the error trackers instead of being fetched, so a chain follows at most 10
     * redirects.
     */
    private int maxWrapper = 10;
    /**
     * Set when the error trackers fire; after that callTracker returns early for every key.
     */
    private boolean error = false;
    private String wrapper = "";
    private String media = "";
    private String click = "";
    private int duration = 0;
    private String resource = "";
    private String params = "";
    /**
     * Maps an event name (error, impression, click, or any Tracking event attribute such as start)
     * to the URLs to request for it; lists from all wrapper hops are appended to the same entries.
     */
    private Map<String, ArrayList<String>> tracker = new HashMap<String, ArrayList<String>>();
    /**
     * Wrapper or InLine, taken from the first of those elements found under /VAST/Ad; stays empty
     * if neither exists.
     */
    private String xmlType = "";
    /**
     * Linear or NonLinearAds once parseDocument has chosen the slot; getPath appends it, so it
     * must be set before the creative queries run.
     */
    private String adSlotType = "";
    private String resourceType = "";
    private String creativeType = "";
    private String mediaType = "";
    private boolean mediaScalable = true;
    private String apiFramework = "";
    private boolean mediaMaintainAspectRatio = true;
    /**
     * Holds the raw XML when an InLine ad has both a Linear creative and NonLinearAds.
     */
    private String reminder = "";
    private String xmlContent = "";
    /**
     * When non-empty, replaces the Linear/NonLinearAds detection in parseDocument.
     */
    private String forceType = "";
    /**
     * Set when the input failed to build a DOM and was converted by OISvast2wrapper; it makes
     * setAdType report display and blocks a second fallback attempt.
     */
    private boolean displayAd = false;
    /**
     * Set by any failure in parseDocument and never reset; it decides between onParseComplete and
     * onParseError at the end.
     */
    private boolean hasErrors = false;

    private int resourceWidth;
    private int resourceHeight;
    private int mediaWidth;
    private int mediaHeight;
    private String adType = "";
    private ArrayList<Object> adVerifications;
    private OISconfig config;
    private ParserListener parserListener;

    //Linear Menu
    private ArrayList<SClinearIcon> linearMenuIcons = new ArrayList<SClinearIcon>();
    private ArrayList<SClinearButton> linearMenuButtons = new ArrayList<SClinearButton>();
    private String linearMenuPosition = "overlay";
    /**
     * In milliseconds; the fadeOutAfter attribute is given in seconds and multiplied by 1000.
     */
    private long linearMenuFadeOutAfter = 3000;
    private long linearMenuFadeOutDuration = 500;
    private int linearMenuMaxHeightPercent = 20;
    /**
     * Not read from the XML; only setLinearMenuHeight sets it.
     */
    private int linearMenuHeight = 0;
    private String linearMenuVersion = "1.0";
    private String clickExtension = "";   // Open Landing Page from clickthrough

    private OIS.TrackingListener trackingListener;
    /**
     * Default locale used to lower-case extension attribute values before they are compared.
     */
    Locale loc = Locale.getDefault();


    private OISlinearMenuPlus linearMenuPlus;

    /**
     * The config is read here only for its minimum bitrate when a media file is chosen.
     */
    public OISvast2(OISconfig config) {
        this.config = config;
        this.adVerifications = new ArrayList<>();
    }

    /**
     * Path to the chosen creative; for example, InLine with Linear gives
     * /VAST/Ad/InLine/Creatives/Creative/Linear. While adSlotType is empty the path ends in a
     * slash, so an appended "/TrackingEvents/Tracking" forms a // step that matches TrackingEvents
     * at any depth below Creative.
     */
    private String getPath() {
        return "/VAST/Ad/"+xmlType+"/Creatives/Creative/"+adSlotType;
    }

    /**
     * Turns one Verification element into an OMID or MOAT verification object and appends it to
     * adVerifications. Elements with another apiFramework, or without a JavaScriptResource, add
     * nothing. An unparsable script URL throws MalformedURLException, which reaches
     * parseDocument's catch and fails the whole parse.
     */
    private void parseAdVerificationNode(XPath xpath, Node verification) throws MalformedURLException, XPathExpressionException {
        // A Verification without a vendor attribute throws here, and the parse fails through the
        // outer catch.
        String vendor = verification.getAttributes().getNamedItem("vendor").getTextContent();
        Node jsresource = (Node) xpath.evaluate("JavaScriptResource", verification, XPathConstants.NODE);
        String apiFramework = null;
        String url = null;

        // Without a JavaScriptResource both values stay null, and the check below skips the
        // element.
        if (jsresource != null) {
            // The apiFramework attribute is required once a JavaScriptResource exists; without it
            // this line throws.
            apiFramework = jsresource.getAttributes().getNamedItem("apiFramework").getTextContent();
            url = jsresource.getTextContent().trim();
        }

        if (vendor != null && apiFramework != null && url != null) {
            Object adVerification;
            if (apiFramework.equalsIgnoreCase("OMID")) {
                OISLinearOmidVerification omidVerification = new OISLinearOmidVerification();
                adVerification = omidVerification;
                omidVerification.setVendor(vendor);
                omidVerification.setJavascriptResourceApiFramework(apiFramework);
                omidVerification.setJavascriptResourceUrl(new URL(url));
                Node verificationParameters = (Node) xpath.evaluate("VerificationParameters", verification, XPathConstants.NODE);
                if (verificationParameters != null) {
                    String parameters = verificationParameters.getTextContent().trim();
                    omidVerification.setVerificationParameters(parameters);
                }
            } else if (apiFramework.equalsIgnoreCase("MOAT")) {
                OISLinearMoatVerification moatVerification = new OISLinearMoatVerification();
                adVerification = moatVerification;
                moatVerification.setVendor(vendor);
                moatVerification.setJavascriptResourceApiFramework(apiFramework);
                moatVerification.setJavascriptResourceUrl(new URL(url));
                // Each element child of AdParameters becomes one key/value pair; for example,
                // <partnerCode>abc</partnerCode> adds ("partnerCode", "abc"). The node type test
                // skips text and comment children.
                Node adParameters = (Node) xpath.evaluate("AdParameters", verification, XPathConstants.NODE);

                if (adParameters != null){
                    NodeList parameters = adParameters.getChildNodes();
                    for (int k = 0; k < parameters.getLength(); k++) {
                        Node parameter = parameters.item(k);
                        if (parameter.getNodeType() == Node.ELEMENT_NODE) {
                            String parameterKey = parameter.getNodeName();
                            String parameterValue = parameter.getTextContent();
                            if (parameterKey != null && parameterValue != null) {
                                moatVerification.addVerificationParameters(parameterKey.trim(), parameterValue.trim());
                            }
                        }
                    }
                }
            } else {
                // Unknown frameworks return before the add, so they leave the list unchanged.
                return;
            }
            adVerifications.add(adVerification);
        }
    }

    /**
     * Fills adType only while it is still empty, so a value set earlier through setAdTypeTo is
     * kept. The default is vast2, and it becomes display after the XML fallback. It becomes vpaid
     * whenever the media apiFramework is VPAID in any letter case, and that check runs last, so
     * vpaid overrides display.
     */
    private void setAdType(){
        if(adType.length() <= 0){
            adType = "vast2";
            if(displayAd) {
                adType = "display";
            }
            if(getApiFramework().toUpperCase(Locale.ENGLISH).equals("VPAID")){
                adType = "vpaid";
            }
        }
    }

    /**
     * Requests every non-empty URL stored under key, each with its own OIShttp, then passes the
     * event name to the tracking listener. Unknown keys, empty lists and calls made after the
     * error event has fired do nothing, and in those cases the listener is not told.
     */
    public void callTracker(String key){
        Log.i("","callTracker "+key);

        if(!tracker.containsKey(key) || error){
            return;
        }

        ArrayList<String> list = tracker.get(key);

        if(list.size() > 0){
            OISlog.d("callTracker "+key);

            // Marks the instance as failed, so every later call stops at the guard above; the
            // error URLs in this call are still requested below.
            if(key == "error"){
                error = true;
            }

            for (int i = 0; i < list.size(); i++) {
                if(list.get(i) != null && list.get(i).length() > 0){
                    Log.i("","toCall "+list.get(i));
                    OIShttp http = new OIShttp();
                    http.get(list.get(i));
                }
            }

            // The listener hears the event only after at least one URL list was walked, even if
            // every entry in it was empty.
            if (trackingListener != null) {
                trackingListener.onEvent(key);
            }
        }
    }

    /**
     * Fires an event at most once, because the entry is removed after the call, and a second call
     * then returns false. It returns false when the key was never registered, and true otherwise,
     * even if the list was empty or the error flag blocked the requests.
     */
    public boolean callTrackerAndDelete(String key){
        if(!tracker.containsKey(key)){
            return false;
        }

        callTracker(key);
        tracker.remove(key);
        return true;
    }


    public String getAdType() {
        return adType;
    }

    /**
     * Returns the list the parser keeps appending to.
     */
    public ArrayList<Object> getAdVerifications() {
        return adVerifications;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    /**
     * Data holder for one icon of the linear menu extension, filled in parseDocument; positions
     * and social network names are stored lower-cased, and missing elements leave the fields
     * empty.
     */
    public class SClinearIcon{
        public int width;
        public int height;
        public String xPos = "";
        public String yPos = "";
        public String click = "";
        public String clickBack = "";
        public String clickTrack = "";
        public String resource = "";
        public String hiResource = "";
        public String resourceType = "";

        // Social Info
        public String socialNetwork = "";
        public String socialMessage = "";
        public String socialURL = "";
        public String socialImage = "";
    }

    /**
     * Data holder for one button of the linear menu extension; each field stays empty when its
     * element is missing.
     */
    public class SClinearButton{
        public String title = "";
        public String click = "";
        public String clickBack = "";
        public String clickTrack = "";
    }

    public String getClickExtension() {
        return clickExtension;
    }

    public String getClickThrough(){
        return click;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public int getDuration() {
        return duration;
    }

    public ArrayList<SClinearButton> getLinearMenuButtons() {
        return linearMenuButtons;
    }

    public long getLinearMenuFadeOutAfter() {
        return linearMenuFadeOutAfter;
    }

    public long getLinearMenuFadeOutDuration() {
        return linearMenuFadeOutDuration;
    }

    public int getLinearMenuHeight() {
        return linearMenuHeight;
    }

    public ArrayList<SClinearIcon> getLinearMenuIcons() {
        return linearMenuIcons;
    }

    public int getLinearMenuMaxHeightPercent() {
        return linearMenuMaxHeightPercent;
    }

    public OISlinearMenuPlus getLinearMenuPlus() {
        return linearMenuPlus;
    }

    public String getLinearMenuPosition() {
        return linearMenuPosition;
    }

    public String getLinearMenuVersion() {
        return linearMenuVersion;
    }

    public String getMediaFile() {
        return media;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public String getParams() {
        return params;
    }

    public ParserListener getParserListener() {
        return parserListener;
    }

    public String getReminder() {
        return reminder;
    }

    public String getResource() {
        return resource;
    }

    public int getResourceHeight() {
        return resourceHeight;
    }

    public String getResourceType() {
        return resourceType;
    }

    public int getResourceWidth() {
        return resourceWidth;
    }

    /**
     * Returns null, not an empty list, when the event was never registered; otherwise it returns
     * the list held in the tracker map.
     */
    public ArrayList<String> getTracker(String key) {
        if(tracker.containsKey(key)){
            return tracker.get(key);
        }
        return null;
    }


    public boolean isMediaMaintainAspectRatio() {
        return mediaMaintainAspectRatio;
    }

    public boolean isMediaScalable() {
        return mediaScalable;
    }

    /**
     * Walks the current document with XPath and fills the fields in a fixed order: ad kind, error
     * and impression trackers, the creative, tracking events, wrapper redirect, then extensions
     * and verifications. It needs document to be set by parseFromString. Any exception skips the
     * rest, marks hasErrors and fires the error trackers. The listener is called only when this
     * run started no wrapper redirect, so a redirected chain reports from its innermost document.
     */
    public void parseDocument(){
        boolean end = true;

        try{
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Wrapper is checked first, so a document that has both kinds is handled as a wrapper.
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/Wrapper", document, XPathConstants.NODESET);

            if(nodes.getLength() > 0){
                xmlType = "Wrapper";
            }else{
                nodes = (NodeList) xpath.evaluate("/VAST/Ad/InLine", document, XPathConstants.NODESET);

                // If neither exists, xmlType stays empty and later paths such as /VAST/Ad//Error
                // match at any depth under Ad.
                if(nodes.getLength() > 0){
                    xmlType = "InLine";
                }
            }

            OISlog.i("VAST2 found "+xmlType);

            nodes = (NodeList) xpath.evaluate("/VAST/Ad/"+xmlType+"/Error", document, XPathConstants.NODESET);
            // The entry is created only if it is missing, so error URLs from every hop of a
            // wrapper chain collect in one list.
            if (!tracker.containsKey("error")) {
                tracker.put ("error", new ArrayList<String>());
            }

            for (int i = 0; i < nodes.getLength(); ++i) {
                tracker.get ("error").add(nodes.item(i).getTextContent().trim());
            }

            nodes = (NodeList) xpath.evaluate("/VAST/Ad/"+xmlType+"/Impression", document, XPathConstants.NODESET);
            if (!tracker.containsKey("impression")) {
                tracker.put("impression", new ArrayList<String>());
            }

            for (int i = 0; i < nodes.getLength(); ++i) {
                tracker.get("impression").add(nodes.item(i).getTextContent().trim());
            }


            // A wrapper has no media of its own, but its linear click trackers still have to fire
            // when the final ad is clicked.
            if(xmlType.equals("Wrapper")){
                nodes = (NodeList) xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/Linear/VideoClicks/ClickTracking", document, XPathConstants.NODESET);

                if (!tracker.containsKey("click")) {
                    tracker.put("click", new ArrayList<String>());
                }

                for (int i = 0; i < nodes.getLength(); ++i) {
                    tracker.get("click").add(nodes.item(i).getTextContent().trim());
                }
            }


            if(xmlType.equals("InLine")){
                // Determine Type
                if(forceType.length() > 0){
                    adSlotType = forceType;
                    OISlog.i("VAST2 force type "+adSlotType);
                }else{
                    nodes = (NodeList) xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/Linear", document, XPathConstants.NODESET);

                    // A Linear creative takes priority; NonLinearAds becomes the slot only when no
                    // Linear creative exists.
                    if(nodes.getLength() > 0) {
                        adSlotType = "Linear";

                        nodes = (NodeList) xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET);
                        if(nodes.getLength() > 0) {
                            // Keeps the whole XML text, so the non-linear part of this ad remains
                            // available through getReminder.
                            reminder = this.xmlContent;
                            OISlog.i("VAST2 Typ Linear with Reminder");
                        }else{
                            OISlog.i("VAST2 Typ Linear");
                        }
                    }else{
                        nodes = (NodeList) xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET);
                        if(nodes.getLength() > 0) {
                            adSlotType = "NonLinearAds";
                            OISlog.i("VAST2 Typ NonLinear");
                        }
                    }
                }

                // Take Action ( AdSlotType is determined )
                if(adSlotType.equals("Linear")){
                    Node selectedMediaFileNode = null;

                    // Media selection: with a configured bitrate, take the last mp4 at or below it, otherwise the first one at or above it
                    if (config.getMinBitrate()>0) {
                        // Example with a minimum bitrate of 800 and mp4 files at 500, 700 and 1200
                        // in that order: the first query matches 500 and 700 and takes the last
                        // one, 700. With only 1200 and 1500 present, it falls back to the first
                        // match, 1200. First and last follow document order, not bitrate value.
                        nodes = (NodeList) xpath.evaluate(getPath()+"/MediaFiles/MediaFile[contains(@type,'/mp4')][@bitrate<=" + config.getMinBitrate() + "]", document, XPathConstants.NODESET);

                        if (nodes.getLength() <= 0) {
                            nodes = (NodeList) xpath.evaluate(getPath()+"/MediaFiles/MediaFile[contains(@type,'/mp4')][@bitrate>=" + config.getMinBitrate() + "]", document, XPathConstants.NODESET);
                            if (nodes.getLength() > 0) {
                                selectedMediaFileNode = nodes.item(0);
                            }
                        } else {
                            selectedMediaFileNode = nodes.item(nodes.getLength()-1);
                        }
                    } else { // no bitrate configured: take the last mp4
                        // Also in document order: the last mp4 listed is taken, whatever its
                        // bitrate.
                        nodes = (NodeList) xpath.evaluate(getPath() + "/MediaFiles/MediaFile[contains(@type,'/mp4')]", document, XPathConstants.NODESET);
                        if(nodes.getLength() > 0){
                            selectedMediaFileNode = nodes.item(nodes.getLength()-1);
                        }
                    }

                    if(selectedMediaFileNode != null){
                        String temp = "";

                        // Each attribute below is optional; a missing one leaves the field at its
                        // current value, and a non-numeric width or height throws and fails the
                        // parse.
                        if(selectedMediaFileNode.getAttributes().getNamedItem("type") != null){
                            temp = selectedMediaFileNode.getAttributes().getNamedItem("type").getTextContent().trim();
                        }
                        if(selectedMediaFileNode.getAttributes().getNamedItem("width") != null){
                            mediaWidth = Integer.parseInt(selectedMediaFileNode.getAttributes().getNamedItem("width").getTextContent().trim());
                        }
                        if(selectedMediaFileNode.getAttributes().getNamedItem("height") != null){
                            mediaHeight = Integer.parseInt(selectedMediaFileNode.getAttributes().getNamedItem("height").getTextContent().trim());
                        }
                        if(selectedMediaFileNode.getAttributes().getNamedItem("scalable") != null){
                            mediaScalable = Boolean.parseBoolean(selectedMediaFileNode.getAttributes().getNamedItem("scalable").getTextContent().trim());
                        }
                        if(selectedMediaFileNode.getAttributes().getNamedItem("maintainAspectRatio") != null){
                            mediaMaintainAspectRatio = Boolean.parseBoolean(selectedMediaFileNode.getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
                        }
                        mediaScalable = true;
                        mediaMaintainAspectRatio = true;
                        if(selectedMediaFileNode.getAttributes().getNamedItem("apiFramework") != null){
                            apiFramework = selectedMediaFileNode.getAttributes().getNamedItem("apiFramework").getTextContent().trim();
                        }

                        // media is set only when the type attribute equals one of these exact
                        // strings. For example, "video/mp4; codecs=avc1" passes the mp4 filter but
                        // matches none of them, so media stays empty and the check below reports
                        // an error.
                        String currentMedia = selectedMediaFileNode.getTextContent().trim();
                        if(temp.equals("video/mp4") || temp.equals("video/mpeg")){
                            media = currentMedia;
                            this.mediaType = "video";
                        }
                        if(temp.equals("image/jpeg") || temp.equals("image/png") || temp.equals("image/gif")){
                            media = currentMedia;
                            this.mediaType = "image";
                        }
                        // A script media file is stored both as media and as resource, and its
                        // type string becomes creativeType.
                        if(temp.equals("application/x-javascript") || temp.equals("application/javascript")){
                            media = currentMedia;
                            resource = currentMedia;
                            this.mediaType = "vpaid";
                            this.creativeType = temp;
                        }
                    }

                    // A missing file and an unsupported type both end here. The error trackers
                    // fire at once, but parsing goes on, so the remaining fields are still filled.
                    if (this.media.length() == 0) {
                        OISlog.w("VAST2 no supported MediaFile found!");
                        hasErrors = true;
                        callTracker("error");
                    }

                    // Click Tracking
                    nodes = (NodeList) xpath.evaluate(getPath()+"/VideoClicks/ClickTracking", document, XPathConstants.NODESET);

                    // This shares the click list that wrapper hops fill, so inline and wrapper
                    // click URLs fire together.
                    if (!tracker.containsKey("click")) {
                        tracker.put("click", new ArrayList<String>());
                    }

                    for (int i = 0; i < nodes.getLength(); ++i) {
                        tracker.get("click").add(nodes.item(i).getTextContent().trim());
                    }

                    // ClickThrough
                    nodes = (NodeList) xpath.evaluate(getPath()+"/VideoClicks/ClickThrough", document, XPathConstants.NODESET);

                    // Only the first ClickThrough is kept.
                    if(nodes.getLength() > 0){
                        this.click = nodes.item(0).getTextContent().trim();
                        Log.i("parser","found click tracker: "+this.click);
                    }

                    // Duration
                    nodes = (NodeList) xpath.evaluate(getPath()+"/Duration", document, XPathConstants.NODESET);

                    if(nodes.getLength() > 0){
                        // Parses HH:MM:SS into seconds; for example, 00:01:30 gives 30 + 1*60 +
                        // 0*3600 = 90. Any other number of parts leaves duration at 0, and a
                        // fractional seconds part such as 30.5 makes parseInt throw, which ends in
                        // the outer catch.
                        String[] temp = nodes.item(0).getTextContent().trim().split(":");
                        if(temp.length == 3){
                            duration = Integer.parseInt(temp[2]) + Integer.parseInt(temp[1]) * 60 + Integer.parseInt(temp[0]) * 60 * 60;
                        }
                    }

                    // Params
                    nodes = (NodeList) xpath.evaluate(getPath()+"/AdParameters", document, XPathConstants.NODESET);

                    // AdParameters is kept as trimmed raw text and returned unparsed by getParams.
                    if(nodes.getLength() > 0){
                        this.params = nodes.item(0).getTextContent().trim();
                    }
                }

                else if(adSlotType.equals("NonLinearAds")){
                    // Only the first NonLinear element supplies the size, the scaling flags and
                    // the resource.
                    nodes = (NodeList) xpath.evaluate(getPath()+"/NonLinear", document, XPathConstants.NODESET);

                    if(nodes.getLength() > 0){
                        // Width and height are read only as a pair; if either is missing, both
                        // keep their current values.
                        if(nodes.item(0).getAttributes().getNamedItem("width") != null && nodes.item(0).getAttributes().getNamedItem("height") != null) {
                            resourceWidth = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("width").getTextContent().trim());
                            resourceHeight = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("height").getTextContent().trim());
                        }
                    }

                    if(nodes.item(0).getAttributes().getNamedItem("scalable") != null){
                        mediaScalable = Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("scalable").getTextContent().trim());
                    }
                    if(nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio") != null){
                        mediaMaintainAspectRatio = Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
                    }
                    if(nodes.item(0).getAttributes().getNamedItem("apiFramework") != null){
                        apiFramework = nodes.item(0).getAttributes().getNamedItem("apiFramework").getTextContent().trim();
                    }

                    // Resource and Type
                    nodes = (NodeList) xpath.evaluate(getPath()+"/NonLinear/StaticResource", document, XPathConstants.NODESET);
                    if (nodes.getLength() > 0) {
                        this.resource = nodes.item(0).getTextContent().trim();
                        this.resourceType = "StaticResource";
                        if(nodes.item(0).getAttributes().getNamedItem("creativeType") != null){
                            this.creativeType = nodes.item(0).getAttributes().getNamedItem("creativeType").getTextContent().trim();
                        }
                    } else {
                        nodes = (NodeList) xpath.evaluate(getPath()+"/NonLinear/HTMLResource", document, XPathConstants.NODESET);

                        if (nodes.getLength() > 0) {
                            this.resource = nodes.item(0).getTextContent().trim();
                            this.resourceType = "HTMLResource";
                        } else {
                            nodes = (NodeList) xpath.evaluate(getPath()+"/NonLinear/IFrameResource", document, XPathConstants.NODESET);
                            if (nodes.getLength() > 0) {
                                this.resource = nodes.item(0).getTextContent().trim();
                                this.resourceType = "IFrameResource";
                            }
                        }
                    }


                    // ClickThrough
                    nodes = (NodeList) xpath.evaluate(getPath()+"/NonLinear/NonLinearClickThrough", document, XPathConstants.NODESET);

                    if(nodes.getLength() > 0){
                        // This click-through is stored untrimmed, unlike the linear one.
                        this.click = nodes.item(0).getTextContent();
                    }
                }

                else{
                    // Reached when no Linear or NonLinearAds creative exists and none was forced;
                    // the listener then gets onParseError.
                    OISlog.w("VAST2 no adSlot type found (capped?)");
                    hasErrors = true;
                }
            }

            // Tracking
            nodes = (NodeList) xpath.evaluate(getPath()+"/TrackingEvents/Tracking", document, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); ++i) {
                // A Tracking element without an event attribute throws here and fails the parse.
                String temp = nodes.item(i).getAttributes().getNamedItem("event").getTextContent().trim();
                if (!tracker.containsKey(temp)) {
                    tracker.put (temp, new ArrayList<String>());
                }
                tracker.get(temp).add(nodes.item(i).getTextContent().trim());
            }

            // VASTADTagURI
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/Wrapper/VASTAdTagURI", document, XPathConstants.NODESET);
            // Only the first VASTAdTagURI is followed. Setting end to false keeps this run from
            // notifying the listener, because the fetched document's own parse does that.
            if (nodes.getLength() > 0) {
                if (maxWrapper > 0) {
                    wrapper = nodes.item(0).getTextContent().trim();
                    end = false;
                    maxWrapper--;
                    // The response comes back through parseFromString on this instance, which
                    // replaces document and parses again, appending to the same trackers and
                    // lists.
                    parseFromUri(this.wrapper);
                } else {
                    // With no hops left, the error URLs fire instead of a fetch, and end stays
                    // true, so this document's own result goes to the listener.
                    callTracker("error");
                }
            }

            // ********************************************************************************
            // Linear Menu
            // ********************************************************************************
            Node linearMenu = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Icons", document, XPathConstants.NODE);
            if (linearMenu != null) {
                String temp = "overlay";
                if(linearMenu.getAttributes().getNamedItem("position") != null){
                    // Lower-cased and limited to top or bottom; any other value, such as "left",
                    // becomes overlay, while "TOP" becomes top.
                    temp = linearMenu.getAttributes().getNamedItem("position").getTextContent().toLowerCase(loc).trim();
                    if(!temp.equals("bottom") && !temp.equals("top")){
                        temp = "overlay";
                    }
                }
                linearMenuPosition = temp;

                if(linearMenu.getAttributes().getNamedItem("fadeOutAfter") != null){
                    // Converts seconds to milliseconds; for example, fadeOutAfter="2.5" gives
                    // 2500. Non-numeric text throws and fails the parse.
                    linearMenuFadeOutAfter = Double.valueOf(Double.valueOf(linearMenu.getAttributes().getNamedItem("fadeOutAfter").getTextContent().toLowerCase(loc).trim())*1000).longValue();
                }
                if(linearMenu.getAttributes().getNamedItem("fadeOutAnimationDuration") != null){
                    linearMenuFadeOutDuration = Double.valueOf(Double.valueOf(linearMenu.getAttributes().getNamedItem("fadeOutAnimationDuration").getTextContent().toLowerCase(loc).trim())*1000).longValue();
                }
                if(linearMenu.getAttributes().getNamedItem("maxIconHeightPercent") != null){
                    linearMenuMaxHeightPercent = Integer.valueOf(linearMenu.getAttributes().getNamedItem("maxIconHeightPercent").getTextContent().toLowerCase(loc).trim());
                }
            }

            // Icons are appended, so the icons from every document of a wrapper chain end up in
            // one list.
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Icons/Icon", document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node tempIcon = nodes.item(i);
                SClinearIcon icon = new SClinearIcon();

                if(tempIcon.getAttributes().getNamedItem("width") != null){
                    icon.width = Integer.parseInt(tempIcon.getAttributes().getNamedItem("width").getTextContent().trim());
                }
                if(tempIcon.getAttributes().getNamedItem("height") != null){
                    icon.height = Integer.parseInt(tempIcon.getAttributes().getNamedItem("height").getTextContent().trim());
                }

                if(tempIcon.getAttributes().getNamedItem("xPosition") != null) {
                    icon.xPos = tempIcon.getAttributes().getNamedItem("xPosition").getTextContent().toLowerCase(loc).trim();
                }
                if(tempIcon.getAttributes().getNamedItem("yPosition") != null) {
                    icon.yPos = tempIcon.getAttributes().getNamedItem("yPosition").getTextContent().toLowerCase(loc).trim();
                }

                // The social fields stay empty unless a SocialMedia child is present; the network
                // name comes from its type attribute.
                Node socialMedia = (Node) xpath.evaluate("SocialMedia", tempIcon, XPathConstants.NODE);
                if (socialMedia != null && socialMedia.getAttributes().getNamedItem("type") != null) {
                    icon.socialNetwork = socialMedia.getAttributes().getNamedItem("type").getTextContent().toLowerCase(loc).trim();
                }
                socialMedia = (Node) xpath.evaluate("SocialMedia/SocialMediaText", tempIcon, XPathConstants.NODE);
                if (socialMedia != null) {
                    icon.socialMessage = socialMedia.getTextContent().trim();
                }
                socialMedia = (Node) xpath.evaluate("SocialMedia/SocialMediaURL", tempIcon, XPathConstants.NODE);
                if (socialMedia != null) {
                    icon.socialURL = socialMedia.getTextContent().trim();
                }
                socialMedia = (Node) xpath.evaluate("SocialMedia/StaticResource", tempIcon, XPathConstants.NODE);
                if (socialMedia != null) {
                    icon.socialImage = socialMedia.getTextContent().trim();
                }

                Node test = (Node) xpath.evaluate("IconClicks/IconClickThrough", tempIcon, XPathConstants.NODE);
                if(test != null) {
                    icon.click = test.getTextContent().trim();
                }
                test = (Node) xpath.evaluate("IconClicks/IconClickFallback", tempIcon, XPathConstants.NODE);
                if(test != null) {
                    icon.clickBack = test.getTextContent().trim();
                }
                test = (Node) xpath.evaluate("IconClicks/IconClickTracking", tempIcon, XPathConstants.NODE);
                if(test != null) {
                    icon.clickTrack = test.getTextContent().trim();
                }

                // Takes the first StaticResource of any type, so if the highlightImage one comes
                // first, it is also used as the normal resource.
                test = (Node) xpath.evaluate("StaticResource", tempIcon, XPathConstants.NODE);
                if(test != null) {
                    icon.resource = test.getTextContent().trim();
                    if (test.getAttributes().getNamedItem("creativeType") != null) {
                        icon.resourceType = test.getAttributes().getNamedItem("creativeType").getTextContent().trim();
                    }
                }

                // Highlight Image
                test = (Node) xpath.evaluate("StaticResource[@type='highlightImage']", tempIcon, XPathConstants.NODE);
                if(test != null) {
                    icon.hiResource = test.getTextContent().trim();
                }

                linearMenuIcons.add(icon);
            }

            // ClickThrough for Landingpage
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCClickThruExtension']/ClickThrough", document, XPathConstants.NODESET);

            if(nodes.getLength() > 0){
                this.clickExtension = nodes.item(0).getTextContent().trim();
            }

            // VERSION
            Node linearMenuNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Version", document, XPathConstants.NODE);
            // Without a Version element, the default 1.0 remains.
            if (linearMenuNode != null) {
                linearMenuVersion = linearMenuNode.getTextContent().trim();
            }


            // Buttons are read only when the Buttons container exists, and they are appended
            // across wrapper hops like the icons.
            Node test = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Buttons", document, XPathConstants.NODE);
            if(test != null) {
                nodes = (NodeList) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Buttons/Button", document, XPathConstants.NODESET);

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node tempButton = nodes.item(i);
                    SClinearButton button = new SClinearButton();

                    test = (Node) xpath.evaluate("ButtonTitle", tempButton, XPathConstants.NODE);
                    if(test != null) {
                        button.title = test.getTextContent().trim();
                    }

                    test = (Node) xpath.evaluate("ButtonClicks/ButtonClickThrough", tempButton, XPathConstants.NODE);
                    if(test != null) {
                        button.click = test.getTextContent().trim();
                    }
                    test = (Node) xpath.evaluate("ButtonClicks/ButtonClickFallback", tempButton, XPathConstants.NODE);
                    if(test != null) {
                        button.clickBack = test.getTextContent().trim();
                    }
                    test = (Node) xpath.evaluate("ButtonClicks/ButtonClickTracking", tempButton, XPathConstants.NODE);
                    if(test != null) {
                        button.clickTrack = test.getTextContent().trim();
                    }

                    linearMenuButtons.add(button);
                }
            }


            // PlusMenu
            Node version = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtensionPlus']/Version", document, XPathConstants.NODE);
            // Only version 1.0 (trimmed, any letter case) builds the plus menu; any other or
            // missing version leaves linearMenuPlus unchanged.
            if (version != null && version.getTextContent().trim().equalsIgnoreCase("1.0")) {

                OISlinearMenuPlus menu = new OISlinearMenuPlus();

                Node menuNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtensionPlus']/Menu", document, XPathConstants.NODE);
                if (menuNode != null) {

                    // CTA Position: 3 top right, 2 top left, 1 bottom right, 0 bottom left
                    Node temp = menuNode.getAttributes().getNamedItem("callToActionPosition");
                    // Matching ignores case; any value other than the three named ones maps to 0,
                    // bottom left.
                    if(temp.getTextContent().equalsIgnoreCase("topRight")) {
                        menu.setCtaPosition(3);
                    } else if(temp.getTextContent().equalsIgnoreCase("topLeft")) {
                        menu.setCtaPosition(2);
                    } else if(temp.getTextContent().equalsIgnoreCase("bottomRight")) {
                        menu.setCtaPosition(1);
                    } else {
                        menu.setCtaPosition(0);
                    }

                    // Button Alignment: 1 horizontal, 0 otherwise
                    temp = menuNode.getAttributes().getNamedItem("buttonsAlignment");
                    if(temp.getTextContent().equalsIgnoreCase("horizontal")) {
                        menu.setButtonsAlignment(1);
                    } else {
                        menu.setButtonsAlignment(0);
                    }

                    // CTA Label
                    temp = menuNode.getAttributes().getNamedItem("callToActionLabel");
                    if(temp != null) {
                        menu.setCtaLabel(temp.getTextContent().trim());
                    }

                    // Tracker
                    Node tracking = (Node) xpath.evaluate("MenuOpenTracking", menuNode, XPathConstants.NODE);
                    if(tracking != null) {
                        menu.setMenuOpenTracker(tracking.getTextContent().trim());
                    }

                    // Buttons
                    ArrayList<OISlinearMenuPlus.Button> buttons = new ArrayList<OISlinearMenuPlus.Button>();
                    NodeList buttonList = (NodeList) xpath.evaluate("Buttons/Button", menuNode, XPathConstants.NODESET);
                    if(buttonList != null) {
                        for (int i = 0; i < buttonList.getLength(); i++) {
                            Node buttonNode = buttonList.item(i);

                            OISlinearMenuPlus.Button button = new OISlinearMenuPlus.Button();

                            //Check for valid button
                            OISlinearMenuPlus.ButtonClick click = new OISlinearMenuPlus.ButtonClick();
                            // The type attribute is required; a button without it throws and fails
                            // the parse.
                            temp = buttonNode.getAttributes().getNamedItem("type");
                            click.setClickType(temp.getTextContent().trim());
                            Node url = (Node) xpath.evaluate("TargetClickThroughUrl", buttonNode, XPathConstants.NODE);
                            if(url != null) {
                                click.setClickThrough(url.getTextContent().trim());
                            }
                            url = (Node) xpath.evaluate("TargetClickFallbackUrl", buttonNode, XPathConstants.NODE);
                            if(url != null) {
                                click.setClickFallback(url.getTextContent().trim());
                            }
                            url = (Node) xpath.evaluate("ClickTracking", buttonNode, XPathConstants.NODE);
                            if(url != null) {
                                click.setClickTracking(url.getTextContent().trim());
                            }

                            //Check the trigger
                            if ((click.getClickType().equalsIgnoreCase("web") || click.getClickType().equalsIgnoreCase("social") || click.getClickType().equalsIgnoreCase("calendar"))) {
                                if (click.getClickThrough() == null) {
                                    continue;
                                }
                            } else if (click.getClickType().equalsIgnoreCase("appDownload")) {
                                Node targetUrls = (Node) xpath.evaluate("TargetAppBundle/Android", buttonNode, XPathConstants.NODE);
                                if(targetUrls != null) {
                                    click.setExtraData(targetUrls.getTextContent().trim());
                                } else {
                                    continue;
                                }
                            } else if (click.getClickType().equalsIgnoreCase("call")) {
                                Node targetUrls = (Node) xpath.evaluate("TargetPhoneNumber", buttonNode, XPathConstants.NODE);
                                if(targetUrls != null) {
                                    click.setExtraData(targetUrls.getTextContent().trim());
                                } else {
                                    continue;
                                }
                            } else if (click.getClickType().equalsIgnoreCase("map")) {
                                Node targetUrls = (Node) xpath.evaluate("TargetLocation", buttonNode, XPathConstants.NODE);
                                if(targetUrls != null) {
                                    Node lat = (Node) xpath.evaluate("Latitude", targetUrls, XPathConstants.NODE);
                                    Node lng = (Node) xpath.evaluate("Longitude", targetUrls, XPathConstants.NODE);
                                    Node query = (Node) xpath.evaluate("Query", targetUrls, XPathConstants.NODE);

                                    // Coordinates win over the query; for example, Latitude 48.1
                                    // and Longitude 11.5 give the extra data "48.1,11.5".
                                    if(lat != null && lng != null) {
                                        String query_string = lat.getTextContent().trim() + "," + lng.getTextContent().trim();
                                        click.setExtraData(query_string);
                                    } else if(query != null) {
                                        click.setExtraData(query.getTextContent().trim());
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                            button.setClick(click);

                            // Resource: type 0 static image, type 1 label
                            Node staticImage = (Node) xpath.evaluate("Resource/StaticImage", buttonNode, XPathConstants.NODE);
                            Node label = (Node) xpath.evaluate("Resource/Label", buttonNode, XPathConstants.NODE);
                            if(staticImage != null) {
                                button.setType(0);
                                button.setStaticResourceURL(staticImage.getTextContent().trim());
                                // The local names are crossed, but the node read from
                                // StaticImageWidth still goes to the width setter, and the node
                                // from StaticImageHeight to the height setter.
                                Node height = (Node) xpath.evaluate("Resource/StaticImageWidth", buttonNode, XPathConstants.NODE);
                                Node width = (Node) xpath.evaluate("Resource/StaticImageHeight", buttonNode, XPathConstants.NODE);
                                if(height != null && width != null) {
                                    button.setStaticResourceWidth(Integer.parseInt(height.getTextContent().trim()));
                                    button.setStaticResourceHeight(Integer.parseInt(width.getTextContent().trim()));
                                } else {
                                    continue;
                                }
                            } else if(label != null) {
                                button.setType(1);
                                button.setTitle(label.getTextContent().trim());
                                Node labelColor = (Node) xpath.evaluate("Resource/LabelColor", buttonNode, XPathConstants.NODE);
                                Node backgroundColor = (Node) xpath.evaluate("Resource/BackgroundColor", buttonNode, XPathConstants.NODE);
                                if(labelColor != null && backgroundColor != null) {
                                    // Color.parseColor throws IllegalArgumentException on an
                                    // unknown colour string, and the outer catch turns that into a
                                    // failed parse.
                                    button.setLabelColor(Color.parseColor(labelColor.getTextContent().trim()));
                                    button.setBackgroundColor(Color.parseColor(backgroundColor.getTextContent().trim()));
                                } else {
                                    button.setLabelColor(Color.BLACK);
                                    button.setBackgroundColor(Color.WHITE);
                                }
                            } else {
                                continue;
                            }

                            buttons.add(button);
                        }
                    }
                    menu.setButtons(buttons);
                    // Assigned whenever a Menu element exists, even if every button was dropped.
                    linearMenuPlus = menu;
                }
            }



            // Ad Verifications
            Node adVerificationsNode = (Node) xpath.evaluate("/VAST/Ad/InLine/AdVerifications", document, XPathConstants.NODE);
            if(adVerificationsNode != null) {
                nodes = (NodeList) xpath.evaluate("Verification", adVerificationsNode, XPathConstants.NODESET);

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);

                    parseAdVerificationNode(xpath, node);
                }
            }

            // Here the Extension is matched by its type attribute and holds nested AdVerifications
            // groups, each with its own Verification children.
            adVerificationsNode = (Node) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@type='AdVerifications']", document, XPathConstants.NODE);
            if(adVerificationsNode != null) {
                nodes = (NodeList) xpath.evaluate("AdVerifications", adVerificationsNode, XPathConstants.NODESET);

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);

                    NodeList nl = (NodeList) xpath.evaluate("Verification", node, XPathConstants.NODESET);

                    for (int x = 0; x < nl.getLength(); x++) {
                        Node vNode = nl.item(x);

                        parseAdVerificationNode(xpath, vNode);
                    }
                }
            }

            // Smart Ad Verifications
            adVerificationsNode = (Node) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@name='SmartAdVerifications']", document, XPathConstants.NODE);
            // This Extension is matched by its name attribute and holds Verification children
            // directly.
            if(adVerificationsNode != null) {
                nodes = (NodeList) xpath.evaluate("Verification", adVerificationsNode, XPathConstants.NODESET);

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);

                    parseAdVerificationNode(xpath, node);
                }
            }
        }catch (Exception e){
            // Marks the failure for the listener check below; the error URLs fire next unless they
            // already fired.
            hasErrors = true;

            e.printStackTrace();

            OISlog.w("parseDocument Failed");
            callTracker("error");
        }

        // hasErrors is never reset, so a failure on an earlier hop also makes the final document
        // report onParseError.
        if (parserListener != null && end && !hasErrors) {
            setAdType();
            parserListener.onParseComplete();
        } else if (parserListener != null && end && hasErrors){
            parserListener.onParseError();
        }
    }

    /**
     * Stores the raw XML and the forced slot type, builds a namespace-aware DOM and hands it to
     * parseDocument. If building the DOM throws, the content gets one retry after conversion by
     * OISvast2wrapper.toVAST2, with displayAd set. A second failure only logs and calls
     * onParseError. Failures inside parseDocument's try block are handled there.
     */
    public void parseFromString(String xmlContent, String forceType){
        this.xmlContent = xmlContent;
        this.forceType = forceType;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Do not resolve external entities from remote ad XML
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(new InputSource(new StringReader(xmlContent)));

            parseDocument();
        } catch (Exception e) {
            if(displayAd){
                OISlog.w("parseFromString Failed");
                if(parserListener != null) {
                    parserListener.onParseError();
                }
            } else {
                displayAd = true;
                // displayAd is set before the recursive call, so this branch runs at most once per
                // instance.
                parseFromString(OISvast2wrapper.toVAST2(xmlContent,0,0),forceType);
            }
        }
    }


    /**
     * Fetches the URI with OIShttp and parses the response body on this same instance with no
     * forced type. A failed request only calls onParseError and fires no error trackers.
     */
    public void parseFromUri(String uri){

        OISlog.i("Parsing "+uri);

        OIShttp http = new OIShttp();
        http.setHttpListener(new OIShttp.HttpListener() {
            @Override
            public void onError(String error) { if (parserListener != null) parserListener.onParseError(); }

            @Override
            public void onResponse(String response, String mimetype) {
                // The mimetype is ignored; every response body is treated as XML first.
                parseFromString(response, "");
            }
        });
        http.get(uri);
    }

    /**
     * Presets adType, which setAdType then keeps because it is no longer empty.
     */
    public void setAdTypeTo(String adType){
        this.adType = adType;
    }

    /**
     * Stored for callers only; parseDocument never reads it.
     */
    public void setLinearMenuHeight(int height) {
        this.linearMenuHeight = height;
    }

    public void setParserListener(ParserListener parserListener) {
        this.parserListener = parserListener;
    }

    public void setTrackingListener(OIS.TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    /**
     * Receives the outcome of a parse chain; setAdType runs just before onParseComplete, so
     * getAdType already has its value inside that callback.
     */
    public interface ParserListener{
        void onParseComplete();
        void onParseError();
    }
}
