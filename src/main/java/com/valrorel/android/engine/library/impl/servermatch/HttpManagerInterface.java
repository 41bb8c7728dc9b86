package com.valrorel.android.engine.library.impl.servermatch;

import com.a9.vs.mobile.library.impl.jni.ServerResponse;

/**
 * Interface between the HttpManager and threads that make HTTP requests to the
 * server.
 *
 */
public interface HttpManagerInterface {

    /**
     * Mutable holder a request thread fills in and hands to the manager. A class nested in an
     * interface is implicitly public and static, so it needs no enclosing instance. Until set, the
     * string fields and type are null and the round trip is 0.0.
     */
    public class FlowServerResponse {

        private String mId;
        private String mResponse;
        private ServerResponse.Type mResponseType;
        /**
         * Stored as a double so sub-second timings keep their fraction, e.g. 0.25 for 250 ms.
         */
        private double mRoundTripTimeInSeconds;

        public String getResponse() {
            return mResponse;
        }

        public void setResponse(String response) {
            this.mResponse = response;
        }

        public ServerResponse.Type getResponseType() {
            return mResponseType;
        }

        public void setResponseType(ServerResponse.Type responseType) {
            this.mResponseType = responseType;
        }

        public double getRoundTripTimeInSeconds() {
            return mRoundTripTimeInSeconds;
        }

        public void setRoundTripTimeInSeconds(double roundTripTimeInSeconds) {
            this.mRoundTripTimeInSeconds = roundTripTimeInSeconds;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }
    }

    /**
     * Called by request threads to return the server's response to an image
     * match request.
     *
     * @param response A FlowServerResponse encapsulating the response to the
     *        image match request.
     */
    public void didReceiveImageMatchResponse(FlowServerResponse response);

    /**
     * Called by request threads to return the server's response to a text match
     * request.
     *
     * @param response A FlowServerResponse encapsulating the response to the
     *        text match request.
     */
    public void didReceiveTextMatchResponse(FlowServerResponse response);
}
