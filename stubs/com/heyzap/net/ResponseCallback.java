// Stand-in for the Heyzap SDK's response callback: APIClient hands it the body of a successful
// request, or the failure with whatever body came back.
package com.heyzap.net;

public class ResponseCallback {
	protected void onResponse(String responseBody) {
	}

	protected void onFailure(Throwable throwable, String responseBody) {
	}

	public void onError(Throwable throwable) {
	}
}
