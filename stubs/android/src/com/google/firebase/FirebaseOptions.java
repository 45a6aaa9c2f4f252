// Stand-in for Firebase (a push-message service, not served here): the settings an app is made
// with. Nothing reads them here, so they are not kept.
package com.google.firebase;

public class FirebaseOptions {

    private FirebaseOptions() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
