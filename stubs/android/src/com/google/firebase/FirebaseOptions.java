// Stand-in for Firebase (a push-message service, not served here): the settings an app is made
// with. Nothing reads them here.
package com.google.firebase;

public class FirebaseOptions {

    private final String gcmSenderId;
    private final String applicationId;
    private final String projectId;

    private FirebaseOptions(String gcmSenderId, String applicationId, String projectId) {
        this.gcmSenderId = gcmSenderId;
        this.applicationId = applicationId;
        this.projectId = projectId;
    }

    public static class Builder {

        private String gcmSenderId;
        private String applicationId;
        private String projectId;

        public Builder() {
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId, applicationId, projectId);
        }
    }
}
