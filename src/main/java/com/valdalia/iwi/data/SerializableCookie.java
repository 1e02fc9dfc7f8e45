/*
 * Copies a cookie's name, value, domain, expiry, path, version, comment and secure flag into a
 * Serializable BasicClientCookie subclass; nothing else from the source cookie is carried over.
 */
package com.valdalia.iwi.data;

import java.io.Serializable;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie extends BasicClientCookie
    implements Serializable
{

  private static final long serialVersionUID = 5765326208772787762L;

  public SerializableCookie(String name, String value)
  {
    super(name, value);
  }

  public SerializableCookie(Cookie cookie)
  {
    super(cookie.getName(), cookie.getValue());
    setDomain(cookie.getDomain());
    setExpiryDate(cookie.getExpiryDate());
    setPath(cookie.getPath());
    setVersion(cookie.getVersion());
    setComment(cookie.getComment());
    setSecure(cookie.isSecure());
  }
}
