/*
 * Holds a command name, a session id and an untyped parameter map in public fields.
 */
package com.valdalia.iwi.data;

import java.util.HashMap;

public class Command
{
    public String sessid;
    public String cmd;
    public HashMap params;

    public Command()
    {
        // default constructor with nothing
    }
}
