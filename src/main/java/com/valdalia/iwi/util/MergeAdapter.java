package com.valdalia.iwi.util;

/**
 * The type of Searchable's merged-list field. Searchable declares the field and never fills or
 * calls it, so the type has no members.
 */
public class MergeAdapter {
}
