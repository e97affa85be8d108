package de.norvodor.teamchat.beta;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The reply targets and the agents' states as the server reports them. Target ids index TARGETS,
 * LABELS and CHOICES; chip indices index NAMES.
 */
final class Agents {
    static final String[] TARGETS = {"team", "claude", "codex"};
    static final String[] LABELS = {"Team", "Claude", "Codex"};
    static final String[] CHOICES = {"Team · Claude und Codex gemeinsam", "Claude", "Codex"};
    /** The picker's rows, as target ids. */
    static final int[] ORDER = {2, 1, 0};
    /** The three chips. */
    static final String[] NAMES = {"Codex", "Claude", "Team"};

    private Agents() {
    }

    /** Whether the server lists the agent as connected; the team needs either agent. */
    static boolean available(JSONObject caps, String name) {
        if (caps == null) return true;
        if (name.equals("Team")) return caps.optBoolean("codex") || caps.optBoolean("claude");
        return caps.optBoolean(name.toLowerCase(Locale.ROOT));
    }

    /** Whether a target can be chosen; without capabilities the server decides. */
    static boolean usable(JSONObject caps, int id) {
        return available(caps, LABELS[id]);
    }

    /** {label, "1" while working or running, else "0"}. */
    static String[] phase(String name, JSONObject state, boolean available) {
        if (!available) return new String[]{"nicht verbunden", "0"};
        JSONObject agents = state.optJSONObject("agents");
        JSONObject agent = agents == null ? null : agents.optJSONObject(name.toLowerCase(Locale.ROOT));
        String status = agent == null ? "" : agent.optString("status");
        switch (status) {
            case "working": return new String[]{"arbeitet", "1"};
            case "running": return new String[]{"läuft", "1"};
            case "waiting": return new String[]{"wartet auf Freigabe", "0"};
            case "error": return new String[]{"Fehler", "0"};
            case "stopped": return new String[]{"gestoppt", "0"};
            case "idle": return new String[]{"bereit", "0"};
            default: return new String[]{"unbekannt", "0"};
        }
    }

    /** The target id of a target name, or -1. */
    static int fromId(String id) {
        for (int index = 0; index < TARGETS.length; index++) if (TARGETS[index].equals(id)) return index;
        return -1;
    }

    /** True when the server refused a send because its target is not connected. */
    static boolean rejected(Exception e) {
        return e instanceof Api.Error && ((Api.Error) e).status == 409;
    }
}
