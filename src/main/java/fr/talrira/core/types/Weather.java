/*
 * Fetches the current weather for a coordinate pair from the app server and delivers it as an
 * event. Data.MANAGER registers itself on the DATA event bus when it is created. request then
 * builds an authenticated JSON call whose parser reduces the server's list of readings to one
 * WeatherImpl. A successful call yields a private WeatherRelayEvent, which onEvent re-posts on the
 * MAIN bus as the public WeatherEvent, keeping the same coordinates. A failed call yields
 * DummyEvent.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Weather {
    /**
     * Whole-number temperature, read with optInt from the chosen reading.
     */
    int getTemperature();

    /**
     * Icon category set by WeatherImpl: a small non-negative number for each icon name it lists,
     * -1 for any other name.
     */
    int getCode();

    /**
     * Public result event for the MAIN bus; its constructor is private, so only code inside
     * Weather can create it.
     */
    class WeatherEvent implements Events.Event {
        public final Weather weather;
        public final float latitude;
        public final float longitude;

        private WeatherEvent(float latitude, float longitude, @NotNull Weather weather) {
            this.weather = weather;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }


    /**
     * Single-constant enum holding the request logic, so registration with the event bus happens
     * once.
     */
    enum Data {
        MANAGER;

        /**
         * Instance field initializers, including WEATHER_URL below, run before this constructor
         * body, so the URL is set before MANAGER can receive or send anything.
         */
        Data() {
            Events.DATA.register(this);
        }

        /**
         * Copies the relay event's weather and coordinates unchanged into a WeatherEvent on the
         * MAIN bus.
         */
        public void onEvent(@NotNull WeatherRelayEvent e) {
            Events.MAIN.post(new WeatherEvent(e.latitude, e.longitude, e.weather));
        }

        /**
         * Internal event produced by the success callback; it is private, so outside code can only
         * receive the WeatherEvent that onEvent makes from it.
         */
        private static class WeatherRelayEvent implements Events.Event {
            public final Weather weather;
            public final float latitude;
            public final float longitude;

            private WeatherRelayEvent(float latitude, float longitude, @NotNull Weather weather) {
                this.weather = weather;
                this.latitude = latitude;
                this.longitude = longitude;
            }
        }

        /**
         * The event for a failed request carries no data at all.
         */
        private enum DummyEvent implements Events.Event {
            INSTANCE
        }

        /**
         * Returns nothing; the outcome comes back later through the EventCreator below, as an
         * event that holds the coordinates passed here.
         */
        public void request(final float latitude, final float longitude) {

            final String url;
            {
                // Credentials are looked up for the app's current source at call time.
                final String source = App.get().getSource();
                final String login = App.API.LOGIN.get(source);
                final String password = App.API.PASSWORD.get(source);
                final Map<String, String> authHeaders = new HashMap<>(2);
                {
                    // HTTP Basic value: login and password joined by a colon, then encoded with
                    // B64.NORMAL.
                    authHeaders.put("Authorization", "Basic " + B64.NORMAL.encode(login + ":" + password));
                }
                // Coordinates are appended as float text, so latitude 48.85f and longitude 2.35f
                // give ?latitude=48.85&longitude=2.35 after the locale segment.
                url = WEATHER_URL + "/langs/" + Locales.toCode() + "?latitude=" + latitude + "&longitude=" + longitude;
                // Sends only the auth headers; the parser turns the answer into a Weather and the
                // EventCreator turns the outcome into an event.
                NetworkRequests.NOT_CACHED.getJSON(url, null, null, authHeaders, new JSONParser<Weather>() {

                    @NotNull
                    public Weather parse(@NotNull JSONObject answer, int code) {

                        JSONArray meteosData;
                        {
                            // A missing data object, or a meteos array that is absent or empty,
                            // ends parsing with a RuntimeException.
                            JSONObject dataData = answer.optJSONObject("data");
                            if (dataData == null)
                                throw new RuntimeException();
                            meteosData = dataData.optJSONArray("meteos");
                            if ((meteosData == null) || (meteosData.length() == 0))
                                throw new RuntimeException();
                        }

                        // keep the most recent entry that is not in the future
                        JSONObject meteoData = null;
                        long currentTime = System.currentTimeMillis();
                        {
                            // Starting at currentTime means a reading must be strictly newer than
                            // time 0 to win; a reading without time reads as 0 through optLong,
                            // gives exactly currentTime and is never chosen.
                            long bestTimeDifference = currentTime;
                            int length = meteosData.length();
                            for (int i = 0; i < length; ++i) {
                                JSONObject currentMeteo = meteosData.optJSONObject(i);
                                if (currentMeteo != null) {
                                    // Example: with now at 1000, times 400, 900 and 1200 give
                                    // differences 600, 100 and -200; the negative one lies in the
                                    // future and is skipped, so the reading at 900 is kept. Times
                                    // are compared with currentTimeMillis, so they are read as
                                    // milliseconds.
                                    long currentTimeDifference = currentTime - currentMeteo.optLong("time");
                                    // The strict comparison keeps the first of two readings with
                                    // the same time.
                                    if ((currentTimeDifference >= 0L) && (currentTimeDifference < bestTimeDifference)) {
                                        bestTimeDifference = currentTimeDifference;
                                        meteoData = currentMeteo;
                                    }
                                }
                            }
                            // Reached when every entry is null, lies in the future or has no time.
                            if (meteoData == null)
                                throw new RuntimeException();
                        }

                        // The chosen reading must have both fields; if one is missing the parse
                        // fails, even when an older reading has both.
                        if (meteoData.has("temperature") && meteoData.has("icon")) {
                            return new WeatherImpl(meteoData.optInt("temperature"), meteoData.optString("icon"));
                        } else {
                            throw new RuntimeException();
                        }

                    }

                }, new Requests.EventCreator<Weather>() {

                    @NotNull
                    @SuppressLint("CommitPrefEdits")
                    public Events.Event success(int requestId, @NotNull Weather weather) {
                        // Uses the coordinates the request was made with, not any taken from the
                        // answer.
                        return new WeatherRelayEvent(latitude, longitude, weather);
                    }

                    @NotNull
                    public Events.Event failure(int requestId) {
                        // The same shared instance for every failure, with no coordinates, so this
                        // event does not show which request failed.
                        return DummyEvent.INSTANCE;
                    }

                }, 0);
            }

        }

        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        /**
         * Built once from the server address when MANAGER is created; a later change of server
         * does not reach it.
         */
        private final String WEATHER_URL = SERVER + "/content/meteos";


        /**
         * Converts the icon name to a number once, at construction; both values are fixed after
         * that.
         */
        private static class WeatherImpl implements Weather {
            public WeatherImpl(int temperature, String iconName) {
                this.mTemperature = temperature;
                // Exact, case-sensitive matching: "rain" gives 5, while "Rain" or any unlisted
                // name gives -1.
                if (iconName.equals("clear-day"))
                    mCode = 0;
                else if (iconName.equals("clear-night"))
                    mCode = 1;
                else if (iconName.equals("partly-cloudy-day"))
                    mCode = 2;
                else if (iconName.equals("partly-cloudy-night"))
                    mCode = 3;
                else if (iconName.equals("cloudy"))
                    mCode = 4;
                else if (iconName.equals("rain"))
                    mCode = 5;
                else if (iconName.equals("sleet"))
                    mCode = 6;
                else if (iconName.equals("snow"))
                    mCode = 7;
                else if (iconName.equals("wind"))
                    mCode = 8;
                else if (iconName.equals(""))
                    mCode = 9;
                else
                    mCode = -1;
            }

            @Override
            public int getTemperature() {
                return mTemperature;
            }

            @Override
            public int getCode() {
                return mCode;
            }

            private final int mTemperature;
            private final int mCode;
        }

    }
}


//Cette requete prend en paramètre la latitude et la longitude d'une position et retourne un objet dont l'attribut data = { meteos = [ { time, temperature, icon} ] }
