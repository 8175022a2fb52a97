// Stand-in for the app's own backend, which can't be had here: a small HTTP server on this
// machine that serves what the app calls (login, portfolio, status, stats, portfolio summary,
// withdrawals, push tokens), computing each answer from stubs/backend.json.
package ru.zallevik.moverbot.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend(dataFile: File = File(System.getProperty("moverbot.data", "stubs/backend.json"))) {
    private val data = JSONObject(dataFile.readText())
    var password: String = data.getString("password")
    var hasToken: Boolean = data.getBoolean("tinvest_token")
    /** Push tokens as received: {"token", "platform", "email"}. */
    val pushTokens = mutableListOf<JSONObject>()
    /** A request whose query holds this is answered a second late, after those sent meanwhile. */
    var slow: String? = null
    private val sessions = mutableMapOf<String, String>()
    private var failures = 0
    private var withdrawTarget: Double? = null
    private lateinit var server: HttpServer
    private val pool = Executors.newCachedThreadPool()
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            try {
                if (slow?.let { ex.requestURI.rawQuery.orEmpty().contains(it) } == true) Thread.sleep(1_000)
                handle(ex)
            } finally { ex.close() }
        }
        server.executor = pool
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdown()
    }

    /** Forgets every session, as a server restart or an expiry would. */
    @Synchronized fun dropSessions() = sessions.clear()

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = params(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().decodeToString()
        if (path == "/login" && ex.requestMethod == "POST") return login(ex, params(body))
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        val email = sessions[sid] ?: return send(ex, 302, "", "Location" to "/login")
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        val out = when (path) {
            "/api/portfolio" -> if (hasToken) portfolio() else JSONObject().put("error", "no_token")
            "/api/status" -> JSONObject().put("ok", true).put("account_id", data.getString("account"))
            "/api/stats" -> stats(query["days"].orEmpty())
            "/api/portfolio-summary" -> summary(query["period"].orEmpty())
            "/api/withdraw/start" -> withdrawStart(json.optDouble("amount", 0.0))
            "/api/withdraw/cancel" -> withdrawCancel()
            "/api/push/register" -> {
                pushTokens += JSONObject().put("token", json.getString("token"))
                    .put("platform", json.optString("platform")).put("email", email)
                JSONObject().put("ok", true)
            }
            else -> return send(ex, 404, "{\"error\":\"not_found\"}")
        }
        send(ex, 200, out.toString())
    }

    private fun login(ex: HttpExchange, form: Map<String, String>) {
        if (failures >= MAX_FAILURES) return send(ex, 429, "too many attempts")
        if (form["email"] != data.getString("email") || form["password"] != password) {
            failures++
            return send(ex, 200, "<html>Неверный email или пароль</html>")
        }
        failures = 0
        val sid = UUID.randomUUID().toString()
        sessions[sid] = form.getValue("email")
        send(ex, 302, "", "Location" to "/", "Set-Cookie" to "sid=$sid; Path=/; HttpOnly")
    }

    private fun positions(): List<JSONObject> {
        val arr = data.getJSONArray("positions")
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            val qty = p.getDouble("quantity"); val avg = p.getDouble("avg_price"); val cur = p.getDouble("current_price")
            val yieldRub = (if (p.getString("direction") == "short") avg - cur else cur - avg) * qty
            JSONObject(p.toString()).put("sum", cur * qty).put("yield_rub", yieldRub)
                .put("yield_pct", yieldRub / (avg * qty) * 100)
                .put("opened", if (p.has("opened_days_ago")) day(p.getInt("opened_days_ago")).toString() else JSONObject.NULL)
        }
    }

    private fun portfolio(): JSONObject {
        val pos = positions()
        val longs = pos.filter { it.getString("direction") == "long" }.sumOf { it.getDouble("sum") }
        val shorts = pos.filter { it.getString("direction") == "short" }.sumOf { it.getDouble("sum") }
        val cash = data.getDouble("cash"); val fund = data.getDouble("fund")
        val total = cash + longs - shorts + fund
        val borrow = maxOf(0.0, -cash) + shorts
        val withdrawable = maxOf(0.0, cash + fund)
        val p = JSONObject().put("ok", true).put("total", total).put("free", cash).put("longs", longs)
            .put("shorts", shorts).put("fund", fund).put("fund_profit", data.getDouble("fund_profit"))
            .put("cash_sweep", fund > 0).put("expected_yield", data.getDouble("expected_yield_pct"))
            .put("expected_yield_rub", total * data.getDouble("expected_yield_pct") / 100)
            .put("margin_fee", JSONObject().put("today", -ops("margin_fee", 0, 0))
                .put("tomorrow", borrow * data.getDouble("margin_rate_pct") / 100))
            .put("withdrawable", withdrawable).put("account", data.getString("account")).put("mode", "auto")
            .put("count", pos.size).put("instr_open", pos.size)
            .put("tickers_count", pos.map { it.getString("ticker") }.distinct().size)
            .put("positions", JSONArray(pos))
        withdrawTarget?.let { target ->
            val avail = minOf(withdrawable, target)
            p.put("withdraw", JSONObject().put("active", true).put("target", target)
                .put("status", if (avail >= target) "ready" else "accumulating").put("avail", avail)
                .put("fund", fund).put("available_max", withdrawable).put("progress_pct", (avail / target * 100).toInt()))
        }
        return p
    }

    /** days: "today", "yesterday", a number of days back from today, or "0" for all. */
    private fun stats(days: String): JSONObject {
        val (from, to) = when (days) {
            "today" -> 0 to 0
            "yesterday" -> 1 to 1
            else -> days.toIntOrNull()?.takeIf { it >= 0 }?.let { (if (it == 0) Int.MAX_VALUE else it - 1) to 0 }
                ?: return JSONObject().put("error", "bad days: $days")
        }
        val rounds = trades(from, to).map {
            JSONObject().put("ticker", it.getString("ticker")).put("direction", it.getString("direction"))
                .put("realized", it.getDouble("realized")).put("commission", it.getDouble("commission"))
                .put("net", it.getDouble("realized") - it.getDouble("commission"))
                .put("pct", it.getDouble("realized") / it.getDouble("volume") * 100)
        }
        return JSONObject().put("rounds", JSONArray(rounds)).put("margin_fee", -ops("margin_fee", from, to))
    }

    /** period: the app's Period keys, calendar windows that end today or before. */
    private fun summary(period: String): JSONObject {
        val today = LocalDate.now()
        val monday = today.with(DayOfWeek.MONDAY)
        val (start, end) = when (period) {
            "today" -> today to today
            "week" -> monday to today
            "prev_week" -> monday.minusWeeks(1) to monday.minusDays(1)
            "month" -> today.withDayOfMonth(1) to today
            "prev_month" -> today.withDayOfMonth(1).minusMonths(1) to today.withDayOfMonth(1).minusDays(1)
            "year" -> today.withDayOfYear(1) to today
            "prev_year" -> today.withDayOfYear(1).minusYears(1) to today.withDayOfYear(1).minusDays(1)
            else -> return JSONObject().put("error", "bad period: $period")
        }
        val from = (today.toEpochDay() - start.toEpochDay()).toInt()
        val to = (today.toEpochDay() - end.toEpochDay()).toInt()
        val trades = trades(from, to)
        val profit = trades.sumOf { it.getDouble("realized") }
        val commission = -trades.sumOf { it.getDouble("commission") }
        val dividends = ops("dividend", from, to); val marginFee = ops("margin_fee", from, to); val tax = ops("tax", from, to)
        val total = profit + dividends + commission + marginFee + tax
        val fundPnl = ops("fund_income", from, to)
        val flow = JSONObject().put("profit", profit).put("dividends", dividends)
            .put("turnover", trades.sumOf { it.getDouble("volume") }).put("deposits", ops("deposit", from, to))
            .put("withdrawals", -ops("withdrawal", from, to)).put("commission", commission)
            .put("margin_fee", marginFee).put("tax", tax).put("profit_tax_est", maxOf(0.0, profit) * 0.13)
            .put("total", total)
        return JSONObject().put("flow", flow).put("grand_total", total + fundPnl).put("fund_pnl", fundPnl)
            .put("fund_total", data.getDouble("fund"))
    }

    private fun withdrawStart(amount: Double): JSONObject = when {
        withdrawTarget != null -> JSONObject().put("ok", false).put("msg", "Вывод уже запущен")
        amount <= 0 -> JSONObject().put("ok", false).put("msg", "Сумма должна быть больше нуля")
        else -> {
            withdrawTarget = amount
            JSONObject().put("ok", true).put("msg", "Вывод ${amount.toLong()} ₽ запущен")
        }
    }

    private fun withdrawCancel(): JSONObject {
        val was = withdrawTarget
        withdrawTarget = null
        return JSONObject().put("ok", was != null).put("msg", if (was != null) "Вывод отменён" else "Активного вывода нет")
    }

    private fun day(daysAgo: Int) = LocalDate.now().minusDays(daysAgo.toLong())

    /** Items whose days_ago lies in from..to (from is the older end). */
    private fun between(key: String, from: Int, to: Int): List<JSONObject> {
        val arr = data.getJSONArray(key)
        return (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.getInt("days_ago") in to..from }
    }

    private fun trades(from: Int, to: Int) = between("trades", from, to)
    private fun ops(type: String, from: Int, to: Int) =
        between("operations", from, to).filter { it.getString("type") == type }.sumOf { it.getDouble("amount") }

    private fun params(s: String?): Map<String, String> = s.orEmpty().split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun send(ex: HttpExchange, code: Int, body: String, vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json; charset=utf-8" else "text/html; charset=utf-8")
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        private const val MAX_FAILURES = 5

        /** Runs by itself on the port given (8085 by default) until stopped. */
        @JvmStatic fun main(args: Array<String>) {
            val b = Backend().start(args.firstOrNull()?.toInt() ?: 8085)
            println("backend on ${b.url}")
        }
    }
}
