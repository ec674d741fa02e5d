package com.welvinor.slauncher.data;

/**
 * Paging of a user list reply (Connection.OnGetUsersComplete); the callers read no member.
 */
public class PagingResult {
}
