package com.valdalia.iwi.async;

/**
   * temp class for json decision between skype registration and error
   */
class skypeWrapper {
	/* skype specific */
	public String cookies;
	public String refresh_token;
	public String token;
	public String t;
	public String ticket;
	/* error specific */
	public String reason;
}
