/*
 * Maps session ids to shot lists in a process-wide concurrent map, and get returns null for an
 * unknown id.
 */
package jp.selveto.noodleinspector

import java.util.concurrent.ConcurrentHashMap

/**
 * captureSessionId ごとに AiShotResult の一覧を保持するメモリ上の最小ストア。
 * 3 セッション以上あるときは追加前に 1 件を捨てる。
 */
object CaptureSessionStore {
    private val sessions: ConcurrentHashMap<String, List<AiShotResult>> =
            ConcurrentHashMap()

    fun put(sessionId: String, shots: List<AiShotResult>) {
        // With three or more sessions, the first key in hash iteration order is dropped, even when
        // sessionId is already stored.
        if (sessions.size >= 3) {
            sessions.keys.firstOrNull()?.let { sessions.remove(it) }
        }
        sessions[sessionId] = shots
    }

    fun get(sessionId: String): List<AiShotResult>? = sessions[sessionId]

    fun remove(sessionId: String) {
        sessions.remove(sessionId)
    }
}
