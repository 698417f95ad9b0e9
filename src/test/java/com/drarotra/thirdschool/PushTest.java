/*
 * Checks the push registration that the page's xgJpushInit call triggers, by reading back what was
 * written to the Robolectric log under three differently cased tags. pushed() turns each "JPush"
 * log line into one normalized "alias tags" string. Valid and invalid JSON inputs are driven
 * through page(). A busy reply is simulated by calling the home screen's stored tag-alias callback
 * directly and then advancing the main looper clock.
 */
package com.drarotra.thirdschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import cn.jpush.android.api.TagAliasCallback;

/** Job 27: the page's user sets the push alias and tags. */
public class PushTest extends AppTest {

    /** What the push service was given, in order: "alias tag,tag,...". */
    static List<String> pushed() {
        // Each message has the form "alias=A tags=[t1, t2]". The alias is cut after "alias=", the
        // closing bracket is dropped, and the tags are sorted through a TreeSet so set order
        // cannot change the result; e.g. "alias=s1001 tags=[z9, all]" gives "s1001 all,z9".
        return ShadowLog.getLogsForTag("JPush").stream().map(item -> {
            String[] parts = item.msg.split(" tags=\\[");
            return parts[0].substring("alias=".length()) + " " + new java.util.TreeSet<>(
                    Arrays.asList(parts[1].substring(0, parts[1].length() - 1).split(", "))).stream().collect(Collectors.joining(","));
        }).collect(Collectors.toList());
    }

    @Test
    public void xgJpushInitSetsAliasAndTagsOfEachUser() throws Throwable {
        page("xgJpushInit", "{\"id\":\"s1001\",\"all\":\"all\",\"xydm\":\"x01\",\"some_xy\":\"x01_xy\",\"some_zy\":\"z9\",\"some_bj\":\"b3\"}");
        // The second user's empty some_zy and absent some_bj add no tag, so only all, x02 and
        // x02_xy are expected.
        page("xgJpushInit", "{\"id\":\"t2002\",\"all\":\"all\",\"xydm\":\"x02\",\"some_xy\":\"x02_xy\",\"some_zy\":\"\"}");
        assertEquals(Arrays.asList("s1001 all,b3,x01,x01_xy,z9", "t2002 all,x02,x02_xy"), pushed());
        // Log tags are case-sensitive, so the success line is counted under "JPUSH", once per
        // user.
        assertEquals(2, ShadowLog.getLogsForTag("JPUSH").stream().filter(item -> item.msg.equals("Set  alias success")).count());
    }

    @Test
    public void emptyJsonIsOnlyLoggedAndBadJsonToasted() throws Throwable {
        page("xgJpushInit", "");
        // Empty input is only logged, under yet another casing, "Jpush".
        assertEquals("接受到的Json字符串为空", ShadowLog.getLogsForTag("Jpush").get(0).msg);
        page("xgJpushInit", "not json");
        assertEquals("推送标签初始化失败,接收到的数据为空", ShadowToast.getTextOfLatestToast());
        assertTrue(pushed().isEmpty());
    }

    @Test
    public void aBusyPushServiceIsAskedAgainAMinuteLater() throws Throwable {
        page("xgJpushInit", "{\"id\":\"s1001\",\"all\":\"all\",\"xydm\":\"x01\",\"some_xy\":\"x01_xy\"}");
        Set<String> tags = new HashSet<>(Arrays.asList("all", "x01", "x01_xy"));
        ((TagAliasCallback) field(home, "mTagAliasCallback")).gotResult(6002, "s1001", tags);
        ((TagAliasCallback) field(home, "mTagAliasCallback")).gotResult(6014, "s1001", tags);
        // Moving the clock past a minute lets both retries run, so the one alias is pushed three
        // times: the first call plus one per failed result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Arrays.asList("s1001 all,x01,x01_xy", "s1001 all,x01,x01_xy", "s1001 all,x01,x01_xy"), pushed());
    }
}
