/*
 * Claims a light in the background and keeps a count of failed claims for each light. Callers set
 * activity on the shared instance, then call startAutoClaim, which picks a group name and starts
 * an AsyncTask runner. The runner blocks on the registration, records analytics and, on failure,
 * raises that light's count, then reports back through onTaskCompleted, which clears the static
 * runner reference. The counts live in a static map that outlives each runner.
 */
package com.qualeno.app.autoclaim;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qualeno.app.LifxApplication;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;

import java.util.HashMap;
import java.util.Map;

public class AutoOnboardLight implements OnTaskCompleted {
  
    /**
     * Single shared instance, which is also the completion listener for every runner it starts.
     */
    private static final AutoOnboardLight instance = new AutoOnboardLight();
    public static final Integer maxAttempts = 5;
    public static AutoOnboardLightRunner runner = null;
    /**
     * Failed-claim counts keyed by light ID; this class only adds or raises entries and never
     * removes them.
     */
    static Map<LUID, Integer> failureCounts = new HashMap<LUID, Integer>();
    public Activity activity = null;
    
    public static AutoOnboardLight getInstance() {
        return instance;
    }
    
    /**
     * Returns 0 for a light with no recorded failure, so callers need no null check.
     */
    public static Integer getFailureCount(LUID luid) {
        Integer count = failureCounts.get(luid);
        if (count == null)
            return 0;
        return count;
    }

    public class AutoOnboardLightRunner extends AsyncTask<Void, Void, Light.LightRegistrationResult> {
    
        private Light light;
        private LUID luid;
        private String claimCode;
        private LUID luidOverride;
        private String groupName;
        private String lightName;
        private OnTaskCompleted listener;
        
        public AutoOnboardLightRunner(Light light, LUID luid, String claimCode, String groupName, 
                String lightName, OnTaskCompleted listener) {
            this.light = light;
            this.luid = luid;
            this.claimCode = claimCode;
            luidOverride = null;
            this.groupName = groupName;
            this.lightName = lightName;
            this.listener = listener;
        }
        
        @Override
        public Light.LightRegistrationResult doInBackground(Void... params) {
            LifxApplication.getAnalytics(AutoOnboardLight.this.activity).trackEntity("Begin Auto Claim", null, new Object[0]);
            long start = System.currentTimeMillis();
            // await() blocks this worker thread until registration finishes, so the duration below
            // covers the whole call.
            Light.LightRegistrationResult result = light.register(luid, claimCode, null, groupName, light.getName()).await();
            Light.LightRegistrationResult.ResultType resultType = result.getResultType();
            long duration = System.currentTimeMillis() - start;
            if (resultType == Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED) {
                LifxApplication.getAnalytics(AutoOnboardLight.this.activity).trackEntity("Auto Claim Success", null,
                        new Object[]{"duration", duration});
            } else {
                LifxApplication.getAnalytics(AutoOnboardLight.this.activity)
                    .trackEntity("Auto Claim Failure", null, new Object[]{"duration", duration, 
                            "failureType", resultType != null ? resultType.toString() : ""});
                // Any result other than SUCCESS_DEVICE_ASSOCIATED counts as a failure, so a light
                // with 2 recorded failures is stored back as 3.
                Integer count = getFailureCount(light.getID());
                count = count + 1;
                failureCounts.put(light.getID(), count);
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Light.LightRegistrationResult result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns.
            listener.onTaskCompleted();
        }
    }
    
    // Registers the light in the background, using the default group name when the light has none.
    public final synchronized void startAutoClaim(Light light, LUID luid, String claimCode) {
        // activity must be set before this call, since both this lookup and the runner's analytics
        // use it.
        String bestGroupName = TextUtils.isEmpty(light.getGroupName()) ? 
                activity.getString(R.string.default_group_name) : light.getGroupName();
        // Overwrites any earlier runner reference without cancelling that task.
        runner = new AutoOnboardLightRunner(light, luid, claimCode, bestGroupName, light.getName(), this);
        runner.execute();
    } 
    
    @Override
    public final void onTaskCompleted() {
        // Clears the shared runner reference once a task reports completion.
        runner = null;
    }
    
}
