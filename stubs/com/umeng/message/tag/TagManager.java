/*
 * Stand-in for the push service's tag manager (com.umeng.message), which can't be had here: the
 * tags are kept in memory.
 */
package com.umeng.message.tag;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagManager {
    private final Set<String> tags = new LinkedHashSet<String>();

    public Result add(String... newTags) throws Exception {
        tags.addAll(Arrays.asList(newTags));
        return new Result(tags);
    }

    public static class Result {
        private final String tags;

        Result(Set<String> tags) {
            this.tags = tags.toString();
        }

        @Override
        public String toString() {
            return "tags: " + tags;
        }
    }
}
