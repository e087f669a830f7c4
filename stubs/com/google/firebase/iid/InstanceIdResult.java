// Stand-in for the push service's InstanceIdResult (the push client is not available here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
