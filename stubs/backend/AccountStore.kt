// Stand-in for the backend's account tables: sign-in codes, sign-up tickets, the Kakao stand-in's
// states and codes, blocked members, consents, withdrawals, and each member's inquiries and level-ups
// (the expert motto lives with the expert's card, in ContentStore). Operator data it reads lives in `Seed.account`.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Gender
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.LevelupStatus
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.NicknameRefusal
import com.telsarel.recovers.core.model.Role
import com.telsarel.recovers.core.model.SignInProvider
import com.telsarel.recovers.core.util.KoreanDate
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.util.UUID

/**
 * The account area's mutable state, kept in [StubStore.account]. Handlers change it under the
 * server's lock; tests may read it and call its operator methods ([answerInquiry], [reviewLevelup],
 * [block], [kakaoAuthorize]) between calls.
 */
class AccountStore(private val store: StubStore) {
    /** A mailed code waiting to be verified. */
    data class PendingCode(val email: String, val code: String, val issuedAt: Instant, val wrongTries: Int = 0, val burned: Boolean = false)

    /** A sign-up ticket: who is signing up and how. */
    data class Ticket(val token: String, val email: String?, val provider: SignInProvider, val kakaoId: String?, val expiresAt: Instant)

    /** A `state` handed out by `POST /api/auth/kakao/url`. */
    data class KakaoState(val state: String, val client: String, val issuedAt: Instant)

    /** A code the Kakao stand-in's authorize page handed back for [state]. */
    data class KakaoCode(val code: String, val state: String, val kakaoId: String, val email: String?)

    /** A member who left, and why. */
    data class Withdrawal(val memberId: String, val email: String, val reasonCode: String, val reason: String, val at: Instant)

    private val seed: AccountSeed get() = store.seed.account
    private val limits: AccountSettings get() = store.settings.account
    private val random = SecureRandom()

    /** Codes waiting to be verified, by lower-cased address. */
    val codes: MutableMap<String, PendingCode> = LinkedHashMap()

    /** Live sign-up tickets by token. */
    val tickets: MutableMap<String, Ticket> = LinkedHashMap()

    /** Kakao states waiting for their callback. */
    val kakaoStates: MutableMap<String, KakaoState> = LinkedHashMap()

    /** Kakao codes handed out by the authorize page and not yet used. */
    val kakaoCodes: MutableMap<String, KakaoCode> = LinkedHashMap()

    /** Member id by linked Kakao id. */
    val kakaoLinks: MutableMap<String, String> = seed.kakaoLinks.associateTo(LinkedHashMap()) { it.kakaoId to it.memberId }

    /** Members whose sign-in is refused. */
    val blocked: MutableSet<String> = seed.blockedMemberIds.toMutableSet()

    /** Term ids each member agreed to at sign-up. */
    val consents: MutableMap<String, List<String>> = LinkedHashMap()

    /** Members who withdrew, oldest first. */
    val withdrawals: MutableList<Withdrawal> = mutableListOf()

    /** Every member's inquiries, oldest first. */
    val inquiries: MutableList<AccountInquiry> = seed.inquiries.toMutableList()

    /** Every member's level-up requests, oldest first. */
    val levelups: MutableList<AccountLevelup> = seed.levelups.toMutableList()

    /** Views counted since start, by notice id (added to the seed's count). */
    val noticeViews: MutableMap<String, Int> = LinkedHashMap()

    // ---- sign-in codes ----

    /** Mails a new code to [email] (which must look like an address), keeping the resend and hourly limits. */
    fun sendCode(email: String) {
        val now = store.now()
        val sent = store.mail.sent.filter { it.to.equals(email, ignoreCase = true) }
        val last = sent.lastOrNull()
        if (last != null && last.at.plusSeconds(limits.codeResendSeconds) > now) fail(429, "TOO_MANY_REQUESTS", "code_too_soon", "email")
        if (sent.count { it.at > now.minusSeconds(3600) } >= limits.codeHourlyCap) {
            fail(429, "TOO_MANY_REQUESTS", "code_hourly_cap", "email")
        }
        val code = (1..limits.codeLength).joinToString("") { random.nextInt(10).toString() }
        codes[email.lowercase()] = PendingCode(email, code, now)
        store.mail.send(email, code, now)
    }

    /** Uses up the code mailed to [email] when [code] is it; otherwise refuses with the `code_*` word that holds. */
    fun takeCode(email: String, code: String) {
        val key = email.lowercase()
        val pending = codes[key] ?: fail(400, "BAD_REQUEST", "code_missing", "code")
        if (pending.burned) fail(400, "BAD_REQUEST", "code_burned", "code")
        if (pending.issuedAt.plusSeconds(limits.codeLifetimeSeconds) <= store.now()) fail(400, "BAD_REQUEST", "code_expired", "code")
        if (pending.code != code.trim()) {
            val tries = pending.wrongTries + 1
            val burned = tries >= limits.codeMaxWrongTries
            codes[key] = pending.copy(wrongTries = tries, burned = burned)
            fail(400, "BAD_REQUEST", if (burned) "code_burned" else "code_wrong", "code")
        }
        codes.remove(key)
    }

    // ---- tickets and sign-in ----

    /** A new sign-up ticket. */
    fun newTicket(email: String?, provider: SignInProvider, kakaoId: String?): Ticket {
        val ticket = Ticket("sut_${UUID.randomUUID()}", email, provider, kakaoId, store.now().plusSeconds(limits.signupTicketSeconds))
        tickets[ticket.token] = ticket
        return ticket
    }

    /** The live ticket [token], or `signup_ticket_unknown`. */
    fun ticket(token: String): Ticket =
        tickets[token]?.takeIf { store.now() < it.expiresAt } ?: fail(404, "NOT_FOUND", "signup_ticket_unknown", "signupToken")

    /** Refuses a blocked [member] with `account_blocked`. */
    fun refuseBlocked(member: Me) {
        if (member.id in blocked) fail(403, "FORBIDDEN", "account_blocked")
    }

    /** Adds [provider] to [member]'s sign-in methods; returns the member as stored. */
    fun withProvider(member: Me, provider: SignInProvider): Me {
        if (provider in member.providers) return member
        return member.copy(providers = member.providers + provider).also { store.members[it.id] = it }
    }

    /** Creates a member from a finished sign-up. */
    fun createMember(email: String, nickname: String, profile: CheckedProfile, providers: List<SignInProvider>): Me {
        val id = generateSequence { store.newId("m") }.first { it !in store.members && withdrawals.none { w -> w.memberId == it } }
        val member = Me(
            id = id, email = email, nickname = nickname, gender = profile.gender, birthDate = profile.birthDate,
            birthYear = LocalDate.parse(profile.birthDate).year, level = Level.Normal, role = Role.Member,
            providers = providers, onboarding = null, createdAt = store.now().toString(),
        )
        store.members[id] = member
        return member
    }

    // ---- Kakao stand-in ----

    /** A new Kakao `state` for [client]. */
    fun newKakaoState(client: String): KakaoState =
        KakaoState("ks_${UUID.randomUUID()}", client, store.now()).also { kakaoStates[it.state] = it }

    /**
     * What the Kakao stand-in's authorize page does when the user agrees: hands back a code for
     * [state] that stands for Kakao account [kakaoId] (with [email] when Kakao shares one).
     */
    fun kakaoAuthorize(state: String, kakaoId: String = DEFAULT_KAKAO_ID, email: String? = null): String {
        val code = "kc_${UUID.randomUUID()}"
        kakaoCodes[code] = KakaoCode(code, state, kakaoId, email?.takeIf { it.isNotBlank() })
        return code
    }

    /** Uses up [state] and [code] of a callback; `kakao_state` or `kakao_refused` when they do not hold. */
    fun takeKakao(code: String, state: String): KakaoCode {
        val issued = kakaoStates.remove(state)
        if (issued == null || issued.issuedAt.plusSeconds(limits.kakaoStateSeconds) <= store.now()) {
            fail(400, "BAD_REQUEST", "kakao_state")
        }
        val kakao = kakaoCodes.remove(code)
        if (kakao == null || kakao.state != state) fail(400, "BAD_REQUEST", "kakao_refused")
        return kakao
    }

    // ---- profile rules ----

    /** Why [nickname] (trimmed) cannot be taken by [selfId] (null = a newcomer), or null when it can. */
    fun nicknameRefusal(nickname: String, selfId: String?): NicknameRefusal? {
        val name = nickname.trim()
        val taken = store.members.values.any { it.id != selfId && it.nickname.equals(name, ignoreCase = true) }
        val own = selfId != null && store.members[selfId]?.nickname == name
        return when {
            taken -> NicknameRefusal.Taken
            !own && seed.bannedNicknames.any { name.contains(it, ignoreCase = true) } -> NicknameRefusal.Banned
            else -> null
        }
    }

    /** Whether [name] (trimmed) has the allowed length and only letters, digits and `_`. */
    fun nicknameShaped(name: String): Boolean =
        name.length in limits.nicknameMinLength..limits.nicknameMaxLength && NICKNAME.matches(name)

    /** [nickname] trimmed when it keeps the rules for [selfId]; otherwise `invalid_nickname`, `nickname_banned` or `nickname_taken`. */
    fun checkNickname(nickname: String?, selfId: String?): String {
        val name = nickname?.trim().orEmpty()
        val own = selfId != null && store.members[selfId]?.nickname == name
        if (!own && !nicknameShaped(name)) fail(400, "BAD_REQUEST", "invalid_nickname", "nickname")
        when (nicknameRefusal(name, selfId)) {
            NicknameRefusal.Taken -> fail(409, "CONFLICT", "nickname_taken", "nickname")
            NicknameRefusal.Banned -> fail(400, "BAD_REQUEST", "nickname_banned", "nickname")
            null -> return name
        }
    }

    /** Checks gender and birth date: `invalid_gender`, `invalid_birth_date`, `under_age`. */
    fun checkProfile(gender: String?, birthDate: String?): CheckedProfile {
        val g = accountWireEnum<Gender>(gender) ?: fail(400, "BAD_REQUEST", "invalid_gender", "gender")
        val today = LocalDate.parse(KoreanDate.isoDay(store.now()))
        val birth = birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.takeIf { it.year >= 1900 && !it.isAfter(today) }
            ?: fail(400, "BAD_REQUEST", "invalid_birth_date", "birthDate")
        if (Period.between(birth, today).years < limits.minimumAge) fail(400, "BAD_REQUEST", "under_age", "birthDate")
        return CheckedProfile(g, birth.toString())
    }

    // ---- operator and test methods ----

    /** The operator answers inquiry [id] with [replyHtml]; returns it. */
    fun answerInquiry(id: String, replyHtml: String): AccountInquiry {
        val index = inquiries.indexOfFirst { it.id == id }.also { require(it >= 0) { "no inquiry $id" } }
        return inquiries[index].copy(replyHtml = replyHtml, repliedAt = store.now().toString()).also { inquiries[index] = it }
    }

    /** The operator reviews level-up [id]; approving raises the member to its level. Returns it. */
    fun reviewLevelup(id: String, approve: Boolean): AccountLevelup {
        val index = levelups.indexOfFirst { it.id == id }.also { require(it >= 0) { "no level-up $id" } }
        val reviewed = levelups[index].copy(
            status = if (approve) LevelupStatus.Approved else LevelupStatus.Rejected,
            reviewedAt = store.now().toString(),
        )
        levelups[index] = reviewed
        if (approve) store.members[reviewed.memberId]?.let { store.members[it.id] = it.copy(level = reviewed.level.level) }
        return reviewed
    }

    /** The operator blocks [memberId]: sign-in is refused and current sign-ins end. */
    fun block(memberId: String) {
        blocked += memberId
        store.grants.removeAll { it.memberId == memberId }
    }

    /** Removes [member] and their own data; their sign-ins end. */
    fun withdraw(member: Me, reasonCode: String, reason: String) {
        withdrawals += Withdrawal(member.id, member.email, reasonCode, reason, store.now())
        store.members.remove(member.id)
        store.grants.removeAll { it.memberId == member.id }
        kakaoLinks.values.removeAll { it == member.id }
        consents.remove(member.id)
        inquiries.removeAll { it.memberId == member.id }
        levelups.removeAll { it.memberId == member.id }
    }

    /** A fresh id with [prefix] that no row in [taken] has. */
    fun freshId(prefix: String, taken: Collection<String>): String = generateSequence { store.newId(prefix) }.first { it !in taken }

    companion object {
        /** The Kakao account the authorize page stands for when none is named. */
        const val DEFAULT_KAKAO_ID = "kakao-guest"

        private val NICKNAME = Regex("[\\p{L}\\p{N}_]+")
    }
}

/** A gender and birth date that passed [AccountStore.checkProfile]. */
data class CheckedProfile(val gender: Gender, val birthDate: String)

/** The enum constant of [E] whose wire name is [value], or null. */
inline fun <reified E : Enum<E>> accountWireEnum(value: String?): E? {
    if (value == null) return null
    val descriptor = kotlinx.serialization.serializer<E>().descriptor
    val index = (0 until descriptor.elementsCount).firstOrNull { descriptor.getElementName(it) == value } ?: return null
    return enumValues<E>()[index]
}
