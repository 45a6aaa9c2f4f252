// Stand-in for the Facebook SDK (a sign-in service, not served here): the reply to a profile
// request. None is ever made here.
package com.facebook;

public class GraphResponse {
}
