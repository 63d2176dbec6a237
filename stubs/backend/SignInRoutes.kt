// Stand-in for the backend's sign-in and sign-up: email codes (mailed to `store.mail`), a plain Kakao
// stand-in whose authorize page and codes are this server's own, nickname checks and sign-up.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.KakaoStart
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.NicknameCheck
import com.telsarel.recovers.core.model.SignInProvider
import com.telsarel.recovers.core.model.Tokens
import java.net.URLEncoder
import kotlinx.serialization.Serializable

@Serializable private class EmailBody(val email: String? = null)

@Serializable private class VerifyBody(val email: String? = null, val code: String? = null)

@Serializable private class ClientBody(val client: String? = null)

@Serializable private class CallbackBody(val code: String? = null, val state: String? = null)

@Serializable private class Sent(val sent: Boolean)

/** The profile part of a sign-up or of `PUT /api/me`, read loosely so each bad field gets its own word. */
@Serializable
internal class AccountProfileBody(val nickname: String? = null, val gender: String? = null, val birthDate: String? = null)

@Serializable
private class SignupBody(
    val signupToken: String? = null,
    val profile: AccountProfileBody? = null,
    val agreedTermIds: List<String> = emptyList(),
    val email: String? = null,
    val code: String? = null,
)

/** Outcome `signed_in` (core/model/SignInOutcome.kt). */
@Serializable
private class SignedInAnswer(val tokens: Tokens, val user: Me, val created: Boolean, val status: String = "signed_in")

/** Outcome `signup_required`: the ticket's fields beside `status`. */
@Serializable
private class TicketAnswer(
    val signupToken: String,
    val signupExpiresAt: String,
    val email: String?,
    val provider: SignInProvider,
    val status: String = "signup_required",
)

private val EMAIL = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

/** [email] trimmed when it looks like an address; `email_required` when blank, else `invalid_email`. */
private fun checkEmail(email: String?): String {
    val e = email?.trim().orEmpty()
    if (e.isEmpty()) fail(400, "BAD_REQUEST", "email_required", "email")
    if (e.length > 254 || !EMAIL.matches(e)) fail(400, "BAD_REQUEST", "invalid_email", "email")
    return e
}

private fun Call.signedIn(member: Me, created: Boolean): Reply = ok(SignedInAnswer(store.signIn(member), member, created))

private fun Call.ticketAnswer(t: AccountStore.Ticket): Reply =
    ok(TicketAnswer(t.token, t.expiresAt.toString(), t.email, t.provider))

private fun Call.requireKakao() {
    if (!store.seed.signInMethods.kakao) fail(503, "SERVICE_UNAVAILABLE", "kakao_unavailable")
}

private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

/**
 * `POST /api/auth/email/request-code`, `POST /api/auth/email/verify-code`, `POST /api/auth/kakao/url`,
 * `GET /stub/kakao/authorize` (the Kakao stand-in's page), `POST /api/auth/kakao/callback`,
 * `GET /api/auth/nickname-available`, `POST /api/auth/signup`.
 */
fun StubServer.signInRoutes() {
    post("/api/auth/email/request-code") {
        store.account.sendCode(checkEmail(body<EmailBody>().email))
        ok(Sent(true))
    }

    // A known address signs in (unless blocked); a new one gets a ticket that already carries it.
    post("/api/auth/email/verify-code") {
        val b = body<VerifyBody>()
        val email = checkEmail(b.email)
        store.account.takeCode(email, b.code.orEmpty())
        val member = store.memberByEmail(email)
            ?: return@post ticketAnswer(store.account.newTicket(email, SignInProvider.Email, null))
        store.account.refuseBlocked(member)
        signedIn(store.account.withProvider(member, SignInProvider.Email), created = false)
    }

    post("/api/auth/kakao/url") {
        requireKakao()
        val state = store.account.newKakaoState(body<ClientBody>().client ?: "app")
        ok(KakaoStart("${server.baseUrl}/stub/kakao/authorize?state=${enc(state.state)}", state.state))
    }

    // The browser step: agreeing redirects to the app with a code standing for Kakao account
    // `kakaoId` (default "kakao-guest"), sharing `email` when given; `error=…` plays a refusal.
    get("/stub/kakao/authorize") {
        val state = query["state"]?.takeIf { it.isNotBlank() } ?: fail(400, "BAD_REQUEST", "kakao_state", "state")
        val location = if (query["error"] != null) {
            "recovers://auth/kakao?error=${enc(query.getValue("error").ifBlank { "access_denied" })}&state=${enc(state)}"
        } else {
            // Kakao's own authorize page asks the user to sign in and agree before it redirects,
            // but this one redirects at once, with no login step, and takes the Kakao account and
            // the shared email from the query.
            val code = store.account.kakaoAuthorize(state, query["kakaoId"]?.takeIf { it.isNotBlank() } ?: AccountStore.DEFAULT_KAKAO_ID, query["email"])
            "recovers://auth/kakao?code=${enc(code)}&state=${enc(state)}"
        }
        val page = "<!doctype html><meta charset=\"utf-8\"><title>카카오 로그인</title><a href=\"$location\">앱으로 돌아가기</a>"
        Reply(302, "text/html; charset=utf-8", page.toByteArray(), mapOf("Location" to location))
    }

    // A linked Kakao account signs in; one whose shared email is a member's is linked to it;
    // anyone else gets a Kakao ticket (with the shared email, if any).
    post("/api/auth/kakao/callback") {
        requireKakao()
        val b = body<CallbackBody>()
        val kakao = store.account.takeKakao(b.code.orEmpty(), b.state.orEmpty())
        val account = store.account
        val member = account.kakaoLinks[kakao.kakaoId]?.let { store.members[it] }
            ?: kakao.email?.let { store.memberByEmail(it) }
            ?: return@post ticketAnswer(account.newTicket(kakao.email, SignInProvider.Kakao, kakao.kakaoId))
        account.refuseBlocked(member)
        account.kakaoLinks[kakao.kakaoId] = member.id
        signedIn(account.withProvider(member, SignInProvider.Kakao), created = false)
    }

    // The signed-in member's own nickname counts as available.
    get("/api/auth/nickname-available") {
        val name = query["nickname"]?.trim().orEmpty()
        val self = member
        if (name != self?.nickname && !store.account.nicknameShaped(name)) fail(400, "BAD_REQUEST", "invalid_nickname", "nickname")
        val refusal = store.account.nicknameRefusal(name, self?.id)
        ok(NicknameCheck(refusal == null, refusal))
    }

    // Checks the profile and consents first, then the email code (only for a ticket without an
    // email), so a form error does not use up the code.
    post("/api/auth/signup") {
        val b = body<SignupBody>()
        val account = store.account
        val ticket = account.ticket(b.signupToken.orEmpty())
        val email = ticket.email ?: checkEmail(b.email)
        val nickname = account.checkNickname(b.profile?.nickname, null)
        val profile = account.checkProfile(b.profile?.gender, b.profile?.birthDate)
        val terms = store.seed.account.terms
        val agreed = b.agreedTermIds.filter { id -> terms.any { it.id == id } }.distinct()
        if (terms.any { it.required && it.shownAtSignup && it.id !in agreed }) {
            fail(400, "BAD_REQUEST", "consents_incomplete", "agreedTermIds")
        }
        if (ticket.email == null) account.takeCode(email, b.code.orEmpty())
        account.tickets.remove(ticket.token)
        // Someone proved this address meanwhile (or a Kakao user proved a member's): sign that member in.
        store.memberByEmail(email)?.let { existing ->
            account.refuseBlocked(existing)
            ticket.kakaoId?.let { account.kakaoLinks[it] = existing.id }
            return@post signedIn(account.withProvider(existing, ticket.provider), created = false)
        }
        val providers = when {
            ticket.provider == SignInProvider.Email -> listOf(SignInProvider.Email)
            ticket.email == null -> listOf(SignInProvider.Kakao, SignInProvider.Email)
            else -> listOf(SignInProvider.Kakao)
        }
        val member = account.createMember(email, nickname, profile, providers)
        ticket.kakaoId?.let { account.kakaoLinks[it] = member.id }
        account.consents[member.id] = agreed
        signedIn(member, created = true)
    }
}
