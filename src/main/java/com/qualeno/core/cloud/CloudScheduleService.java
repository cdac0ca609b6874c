/*
 * Sends schedule list, create, update and delete requests to a cloud service and hands the parsed
 * results back through a handler bound to the main looper. Each public request method reads the
 * stored token and starts a new thread that calls CloudRequestManager.makeRequest with a
 * ResponseHandler. That handler's onParse turns the JSON reply into a list of ScheduleItem, and
 * its onComplete wraps the list, the caller's callback and any CloudError in a Message for
 * mHandler. mHandler calls onScheduleResponseReceived, which calls the callback and then notifies
 * listeners only for an error-free, non-empty list. Request bodies are built by wrapping a
 * Schedule in the nested ScheduleItem, Params, ScheduleOptions and Recurrence classes, whose
 * SerializedName fields set the JSON keys.
 */
package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudRequestManager.ResponseHandler;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.entity.scheduling.Schedule.Operation;
import com.qualeno.core.entity.scheduling.Schedule.WeekDay;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Handler.Message;
import com.qualeno.core.util.thread.Looper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CloudScheduleService
{
    /**
     * Issues every HTTP request; it is built in the constructor from the same configuration store,
     * so both read one set of credentials.
     */
    final CloudRequestManager mRequestManager;

    /**
     * Supplies the token checked before each request and holds the raw schedule JSON that
     * getSchedules saves and getCachedSchedules reads back.
     */
    final CloudConfigurationStore mCloudConfigurationStore;

    /**
     * Message codes for mHandler. Each request type posts its own code, but handleMessage treats
     * all four alike.
     */
    private final static int GET_SCHEDULES_RESPONSE_RECEIVED = 0xCE20;

    private final static int CREATE_SCHEDULE_RESPONSE_RECEIVED = 0xCE21;

    private final static int DELETE_SCHEDULE_RESPONSE_RECEIVED = 0xCE22;

    private final static int MODIFY_SCHEDULE_RESPONSE_RECEIVED = 0xCE23;


    public CloudScheduleService(CloudConfigurationStore configurationStore)
    {
        super();
        mCloudConfigurationStore = configurationStore;
        mRequestManager = new CloudRequestManager(mCloudConfigurationStore);
    }

    /**
     * Fetches the schedule list. With no stored credentials the method returns at once and the
     * callback is never called, so a caller must not wait on it in that case.
     */
    public void getSchedules(final CloudScheduleRequestCallback callback)
    {
        if (mCloudConfigurationStore.retrieveCredentials() != null)
        {
            // The token is read on the calling thread and captured by the worker, so a credential
            // change after this call does not affect a request already started.
            final String token = mCloudConfigurationStore.retrieveCredentials().getToken();
            // Each call starts its own thread, and concurrent calls are not ordered, so their
            // callbacks can arrive in any order.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    mRequestManager.makeRequest("GET", "schedules/v1", null, token, new ResponseHandler()
                            {
                        @Override
                        public void onComplete(Object results, CloudError error)
                        {
                            // The result is posted to mHandler instead of being handed to the
                            // callback here, so the callback and listeners are dispatched through
                            // the main looper rather than on this request thread.
                            Message msg = Handler.obtainMessage();
                            msg.what = GET_SCHEDULES_RESPONSE_RECEIVED;
                            msg.obj = results;
                            msg.extra0 = callback;
                            msg.extra1 = error;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public Object onParse(String jsonResponse)
                        {
                            // The raw reply is stored before it is parsed, so the cache keeps the
                            // server text even if parsing throws; getCachedSchedules parses this
                            // same string later.
                            mCloudConfigurationStore.storeUserSchedules(jsonResponse);
                            return parseSchedules(jsonResponse);
                        }
                            });
                }
            }).start();
        }
    }

    /**
     * Posts a new schedule. The body is serialized on the calling thread before the credentials
     * check, and a Schedule without an id sends no uuid key, because ScheduleItem stores null and
     * Gson leaves null fields out by default.
     */
    public void createSchedule(Schedule schedule, final CloudScheduleRequestCallback callback)
    {
        ScheduleItem scheduleItem = new ScheduleItem(schedule);
        Gson gson = new Gson();
        final String body = gson.toJson(scheduleItem);

        // As in getSchedules, nothing is sent without stored credentials.
        if (mCloudConfigurationStore.retrieveCredentials() == null)
        {
            return;
        }
        final String token = mCloudConfigurationStore.retrieveCredentials().getToken();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mRequestManager.makeRequest("POST", "schedules/v1", body, token, new ResponseHandler()
                        {
                    @Override
                    public void onComplete(Object results, CloudError error)
                    {
                        Message msg = Handler.obtainMessage();
                        msg.what = CREATE_SCHEDULE_RESPONSE_RECEIVED;
                        msg.obj = results;
                        msg.extra0 = callback;
                        msg.extra1 = error;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public Object onParse(String jsonResponse) {
                        // The create reply is read as a single JSON object and wrapped into a
                        // one-element list, so the callback gets the same list type as the other
                        // requests.
                        return parseSchedule(jsonResponse);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the whole schedule as a PATCH to the schedule's own path. The schedule must have an
     * id, since getId() is dereferenced on the calling thread before any thread starts.
     */
    public void updateSchedule(Schedule schedule, final CloudScheduleRequestCallback callback)
    {
        ScheduleItem scheduleItem = new ScheduleItem(schedule);
        Gson gson = new Gson();
        final String body = gson.toJson(scheduleItem);
        if (mCloudConfigurationStore.retrieveCredentials() == null)
        {
            return;
        }
        final String token = mCloudConfigurationStore.retrieveCredentials().getToken();
        final String endpointUrl = String.format("schedules/v1/%s", schedule.getId().toStringWithDashes());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mRequestManager.makeRequest("PATCH", endpointUrl, body, token, new ResponseHandler()
                        {
                    @Override
                    public void onComplete(Object results, CloudError error)
                    {
                        Message msg = Handler.obtainMessage();
                        msg.what = MODIFY_SCHEDULE_RESPONSE_RECEIVED;
                        msg.obj = results;
                        msg.extra0 = callback;
                        msg.extra1 = error;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public Object onParse(String jsonResponse)
                    {
                        // Unlike create, the update reply is parsed as a JSON array of schedules.
                        return parseSchedules(jsonResponse);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends a DELETE with no body to the schedule's path; the same id requirement and silent
     * return without credentials apply as in updateSchedule.
     */
    public void deleteSchedule(Schedule schedule, final CloudScheduleRequestCallback callback)
    {
        if (mCloudConfigurationStore.retrieveCredentials() == null)
        {
            return;
        }
        final String token = mCloudConfigurationStore.retrieveCredentials().getToken();
        final String endpointUrl = String.format("schedules/v1/%s", schedule.getId().toStringWithDashes());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mRequestManager.makeRequest("DELETE", endpointUrl, null, token, new ResponseHandler()
                        {
                    @Override
                    public void onComplete(Object results, CloudError error)
                    {
                        Message msg = Handler.obtainMessage();
                        msg.what = DELETE_SCHEDULE_RESPONSE_RECEIVED;
                        msg.obj = results;
                        msg.extra0 = callback;
                        msg.extra1 = error;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public Object onParse(String jsonResponse)
                    {
                        // The delete reply is also read as an array; an empty array yields an
                        // empty list, which reaches the callback but, by the size check in
                        // onScheduleResponseReceived, no listener.
                        return parseSchedules(jsonResponse);
                    }
                });
            }
        }).start();
    }
    /**
     * Returns a new ArrayList holding the one parsed item; the handler casts msg.obj to ArrayList,
     * so the concrete type matters.
     */
    public List<ScheduleItem> parseSchedule(String jsonResponse)
    {
        Gson gson = new Gson();
        ScheduleItem scheduleItem = gson.fromJson(jsonResponse, ScheduleItem.class);
        List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
        scheduleItems.add(scheduleItem);
        return scheduleItems;
    }

    public List<ScheduleItem> parseSchedules(String jsonResponse)
    {
        // The TypeToken carries the generic ArrayList<ScheduleItem> type, which a class literal
        // cannot, so Gson builds ScheduleItem elements and returns an ArrayList matching the
        // handler's cast.
        Type listType = new TypeToken<ArrayList<ScheduleItem>>(){}.getType();
        Gson gson = new Gson();
        List<CloudScheduleService.ScheduleItem> scheduleItems =  gson.fromJson(jsonResponse , listType);
        return scheduleItems;
    }

    /**
     * Rebuilds the last fetched list from stored JSON without a request; when nothing has been
     * stored it returns an empty list rather than null.
     */
    public List<ScheduleItem> getCachedSchedules()
    {
        String json = mCloudConfigurationStore.retrieveUserSchedules();
        if (json != null)
            return parseSchedules(json);
        return new ArrayList<CloudScheduleService.ScheduleItem>();
    }

    /**
     * JSON form of one schedule, used both to build request bodies from a Schedule and as the
     * element type Gson fills from replies.
     */
    public class ScheduleItem
    {
        ScheduleItem(Schedule schedule)
        {
            super();
            this.id  = schedule.getId() == null ? null : schedule.getId().toStringWithDashes();
            this.enabled = schedule.isEnabled();
            this.label = schedule.getLabel();
            // Duration, the operation's selector string and the selector id are grouped under the
            // "params" key.
            this.params = new Params(schedule.getDuration(), Operation.toSelectorString(schedule.getOperation()), schedule.getSelectorID());
            Recurrence recurrence = new Recurrence(schedule.getDays());
            this.scheduleOptions = new ScheduleOptions(recurrence, schedule.getTime(), schedule.getTimeZone());
        }

        @SerializedName("uuid")
        private String id;

        @SerializedName("enabled")
        private Boolean enabled;

        @SerializedName("label")
        private String label;

        @SerializedName("params")
        private Params params;

        @SerializedName("schedule_options")
        private ScheduleOptions scheduleOptions;
        
        /**
         * createdAt and updatedAt are never set by the constructor, so they are absent from
         * request bodies and hold values only when Gson fills them from a reply.
         */
        @SerializedName("created_at")
        private Long createdAt;

        @SerializedName("updated_at")
        private Long updatedAt;
        
        
        public String getId()
        {
            return id;
        }

        public Boolean getEnabled()
        {
            return enabled;
        }

        public String getLabel()
        {
            return label;
        }

        public Params getParams()
        {
            return params;
        }

        public ScheduleOptions getScheduleOptions()
        {
            return scheduleOptions;
        }

        public Long getCreatedAt()
        {
            return createdAt;
        }
        
        public Long getUpdatedAt()
        {
            return updatedAt;
        }
    }
    
    public class Params
    {
        Params(Integer duration, String operation, String selector)
        {
            super();
            this.duration = duration;
            this.operation = operation;
            this.selector = selector;
        }

        @SerializedName("duration")
        private Integer duration;

        @SerializedName("operation")
        private String operation;

        @SerializedName("selector")
        private String selector;

        public Integer getDuration()
        {
            return duration;
        }

        public String getOperation()
        {
            return operation;
        }

        public String getSelector()
        {
            return selector;
        }
    }
    
    /**
     * Nested "schedule_options" object; time and time zone strings are copied from the Schedule
     * unchanged.
     */
    public class ScheduleOptions
    {
        ScheduleOptions(Recurrence recurrence, String time, String timeZone)
        {
            super();
            this.recurrence = recurrence;
            this.time = time;
            this.timeZone = timeZone;
        }

        @SerializedName("recurrence")
        private Recurrence recurrence;

        @SerializedName("time")
        private String time;

        @SerializedName("timezone")
        private String timeZone;

        public Recurrence getRecurrence()
        {
            return recurrence;
        }

        public String getTime()
        {
            return time;
        }

        public String getTimeZone()
        {
            return timeZone;
        }
    }
    
    public class Recurrence
    {
        Recurrence(Set<WeekDay> weekly)
        {
            super();
            // The array is sized to the set so each day fills one slot. For a set of Monday and
            // Friday the loop writes two API strings at indexes 0 and 1 in the set's iteration
            // order; an empty set gives an empty array.
            this.weekly = new String[weekly.size()];
            int i = 0;
            for (WeekDay weekDay : weekly)
            {
                this.weekly[i] = WeekDay.getAPIString(weekDay);
                i++;
                
            }
        }
        
        @SerializedName("weekly")
        private String[] weekly;

        public String[] getWeekly()
        {
            return weekly;
        }
    }
    
    /**
     * Observer of results; it is called only after an error-free response that carries at least
     * one schedule.
     */
    public interface CloudScheduleListener
    {
        void onSchedulesReceived(List<ScheduleItem> schedules);
    }

    /**
     * Per-request completion, given the parsed list and the CloudError exactly as the request
     * manager passed them to onComplete.
     */
    public interface CloudScheduleRequestCallback
    {
        void onCloudScheduleRequestCompleted(List<ScheduleItem> schedules, CloudError error);
    }

    /**
     * Listeners to notify after each error-free, non-empty response; the list is iterated from the
     * handler's dispatch.
     */
    private final ArrayList<CloudScheduleListener> mListeners = new ArrayList<CloudScheduleListener>();

    /**
     * Bound to Looper.getMainLooper(), so messages sent from the request threads are handled
     * through the main looper.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper())
    {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            // All four codes share one path; any other code is ignored.
            switch (msg.what) {
            case GET_SCHEDULES_RESPONSE_RECEIVED:
            case CREATE_SCHEDULE_RESPONSE_RECEIVED:
            case DELETE_SCHEDULE_RESPONSE_RECEIVED:
            case MODIFY_SCHEDULE_RESPONSE_RECEIVED:

                // The unchecked cast holds because parseSchedule and parseSchedules both produce
                // ArrayList instances.
                ArrayList<ScheduleItem> schedules = (ArrayList<ScheduleItem>) msg.obj;
                CloudScheduleRequestCallback callback = (CloudScheduleRequestCallback) msg.extra0;
                CloudError error = (CloudError) msg.extra1;
                onScheduleResponseReceived(schedules , callback, error);
                break;
            }
        }
    };

    /**
     * Calls the callback first and then the listeners; the callback must be non-null, as it is
     * invoked without a check.
     */
    final void onScheduleResponseReceived(ArrayList<ScheduleItem> schedules, CloudScheduleRequestCallback callback, CloudError error)
    {
        callback.onCloudScheduleRequestCompleted(schedules, error );
        // Listeners are skipped on any error and on a null or empty list; for example, a delete
        // that returns an empty array notifies only the callback.
        if (error == null && schedules != null && schedules.size() > 0)
        {
            for (CloudScheduleListener listener : mListeners)
            {
                listener.onSchedulesReceived(schedules);
            }
        }
    }
}
