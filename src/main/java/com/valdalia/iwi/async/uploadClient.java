/*
 * Declares an upload client that holds only a private base URL for user uploads.
 */
package com.valdalia.iwi.async;

public class uploadClient {

	private static final String BASE_URL = "http://preprod.app-host.example/user/upload";
}
