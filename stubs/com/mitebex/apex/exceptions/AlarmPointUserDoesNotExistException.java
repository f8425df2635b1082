// Stand-in for the host platform's missing-user error: the sync names a user that does not exist.
package com.mitebex.apex.exceptions;

public class AlarmPointUserDoesNotExistException extends Exception {
}
