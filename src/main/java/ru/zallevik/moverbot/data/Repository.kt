/*
 * Maps JSON from the bot's HTTP API into app models: each public suspend method makes its request
 * through withRetry, checks the response for error markers, and hands the JSON to a private
 * mapper. withRetry catches one SessionExpiredException, runs a silent relogin on the shared
 * ApiClient, and repeats the block once. The mappers turn missing keys into zeros, empty strings
 * or nulls instead of throwing, so partial responses still produce a model.
 */
package ru.zallevik.moverbot.data

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONArray
import org.json.JSONObject

import ru.zallevik.moverbot.model.ClosedTrade
import ru.zallevik.moverbot.model.MoneyFlow
import ru.zallevik.moverbot.model.PortfolioSnapshot
import ru.zallevik.moverbot.model.Position
import ru.zallevik.moverbot.model.TradeStats
import ru.zallevik.moverbot.model.WithdrawStatus
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.net.SessionExpiredException

/**
 * Связка «API → модели». При SessionExpiredException — один тихий перелогин
 * и повтор. Не вышло — SessionExpiredException уходит вверх.
 * Прочие ошибки (в т.ч. IOException) — вверх как есть.
 */
class Repository(context: Context) {
    /**
     * One ApiClient from ApiClient.get serves every request and every relogin made by this
     * repository.
     */
    private val api = ApiClient.get(context)

    /**
     * The second block() call sits outside the try, so a session expiry during the repeat
     * propagates instead of looping. If reloginSilently returns false, the original exception is
     * rethrown.
     */
    private suspend fun <T> withRetry(block: suspend () -> T): T = try {
        block()
    } catch (e: SessionExpiredException) {
        if (api.reloginSilently()) block() else throw e
    }

    /**
     * Портфель + /api/status параллельно. Сбой /api/status не мешает —
     * тогда status = null.
     */
    suspend fun portfolio(): PortfolioSnapshot = withRetry {
        // coroutineScope waits for both requests, and a failure of the portfolio request cancels
        // the status request.
        coroutineScope {
            val pD = async { api.getJson("/api/portfolio") }
            // runCatching makes the status result null on any failure, including a session expiry,
            // so only the portfolio request can trigger the relogin.
            val sD = async { runCatching { api.getJson("/api/status") }.getOrNull() }
            val p = pD.await()
            if (p.optString("error") == "no_token") throw NoTokenException()
            // A missing ok key counts as success here, because the default is true.
            if (!p.optBoolean("ok", true)) throw IOException(p.optString("msg", "Ошибка"))
            mapPortfolio(p, sD.await())
        }
    }

    /** Закрытые сделки + маржа за период одним вызовом /api/stats. */
    suspend fun stats(period: String = "today"): TradeStats = withRetry {
        val d = api.getJson("/api/stats?days=$period&summary=1")
        // Any error key fails the call, whatever its value. A missing rounds array gives an empty
        // trade list.
        if (d.has("error")) throw IOException(d.optString("error"))
        val arr = d.optJSONArray("rounds") ?: JSONArray()
        val trades = (0 until arr.length()).map { mapTrade(arr.getJSONObject(it)) }
        TradeStats(trades, d.optDouble("margin_fee", 0.0))
    }

    /** Движение денег за период. */
    suspend fun moneyFlow(period: String): MoneyFlow = withRetry {
        val d = api.getJson("/api/portfolio-summary?period=$period")
        if (d.has("error")) throw IOException(d.optString("error"))
        mapFlow(d)
    }

    // ── Вывод средств со счёта ──
    suspend fun withdrawStart(amount: Double): String = withRetry {
        val r = api.postJson("/api/withdraw/start", JSONObject().put("amount", amount))
        // Unlike portfolio, a missing ok counts as failure here, because the default is false.
        if (!r.optBoolean("ok", false)) throw IOException(r.optString("msg", "Ошибка"))
        r.optString("msg", "Запущено")
    }
    suspend fun withdrawCancel(): String = withRetry {
        // The response is not checked for ok. Only its msg, or the default text, is returned.
        val r = api.postJson("/api/withdraw/cancel")
        r.optString("msg", "Отменено")
    }

    // ---- маппинг ----

    private fun dOrNull(o: JSONObject, k: String): Double? =
        if (o.isNull(k) || !o.has(k)) null else o.optDouble(k)
    /**
     * Like dOrNull, returns null when the key is absent or JSON null. Otherwise it defers to
     * optInt's conversion.
     */
    private fun iOrNull(o: JSONObject, k: String): Int? =
        if (o.isNull(k) || !o.has(k)) null else o.optInt(k)

    private fun mapPortfolio(p: JSONObject, status: JSONObject?): PortfolioSnapshot {
        val arr = p.optJSONArray("positions")
        // A missing positions array gives an empty list, and count then falls back to 0.
        val list = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A blank name is replaced by the ticker. opened becomes null only for an explicit
            // JSON null.
            Position(
                ticker = o.optString("ticker"),
                name = o.optString("name").ifBlank { o.optString("ticker") },
                logo = o.optString("logo"),
                avgPrice = o.optDouble("avg_price", 0.0),
                currentPrice = o.optDouble("current_price", 0.0),
                yieldPct = o.optDouble("yield_pct", 0.0),
                yieldRub = o.optDouble("yield_rub", 0.0),
                sum = o.optDouble("sum", 0.0),
                quantity = o.optDouble("quantity", 0.0),
                mode = o.optString("mode"),
                armed = o.optBoolean("armed", false),
                minYieldPct = dOrNull(o, "min_yield_pct"),
                opened = if (o.isNull("opened")) null else o.optString("opened", null),
                direction = o.optString("direction"),
            )
        }
        val mf = p.optJSONObject("margin_fee")
        // Prefers tomorrow's margin fee and uses today's when tomorrow is absent or null. The
        // result is null if margin_fee itself is missing.
        val marginTomorrow = mf?.let { dOrNull(it, "tomorrow") ?: dOrNull(it, "today") }
        // WithdrawStatus is built only when a withdraw object is present. Otherwise the snapshot's
        // withdraw is null.
        val wd = p.optJSONObject("withdraw")?.let {
            WithdrawStatus(
                active = it.optBoolean("active", false),
                target = it.optDouble("target", 0.0),
                status = it.optString("status", "accumulating"),
                avail = it.optDouble("avail", 0.0),
                fund = it.optDouble("fund", 0.0),
                availableMax = it.optDouble("available_max", 0.0),
                progressPct = it.optInt("progress_pct", 0),
            )
        }
        // account: сначала account_id из /api/status, иначе account из портфеля.
        val account = status?.let { if (!it.isNull("account_id")) it.optString("account_id", null) else null }
            ?: if (p.isNull("account")) null else p.optString("account", null)
        // An explicit JSON null mode maps to Kotlin null rather than an empty string.
        val mode = if (p.isNull("mode")) null else p.optString("mode", null)
        return PortfolioSnapshot(
            total = p.optDouble("total", 0.0),
            free = p.optDouble("free", 0.0),
            longs = p.optDouble("longs", 0.0),
            shorts = p.optDouble("shorts", 0.0),
            fund = p.optDouble("fund", 0.0),
            fundProfit = dOrNull(p, "fund_profit"),
            fundEarned = dOrNull(p, "fund_earned"),
            cashSweep = p.optBoolean("cash_sweep", false),
            expectedYield = p.optDouble("expected_yield", 0.0),
            expectedYieldRub = dOrNull(p, "expected_yield_rub"),
            marginFeeTomorrow = marginTomorrow,
            withdrawable = dOrNull(p, "withdrawable"),
            account = account,
            mode = mode,
            count = p.optInt("count", list.size),
            instrOpen = iOrNull(p, "instr_open"),
            tickersCount = iOrNull(p, "tickers_count"),
            withdraw = wd,
            positions = list,
        )
    }

    /**
     * An empty ticker is shown as a dash, and gross is read from the realized key.
     */
    private fun mapTrade(o: JSONObject): ClosedTrade = ClosedTrade(
        ticker = o.optString("ticker").ifBlank { "—" },
        direction = o.optString("direction"),
        gross = o.optDouble("realized", 0.0),
        commission = o.optDouble("commission", 0.0),
        net = o.optDouble("net", 0.0),
        pct = o.optDouble("pct", 0.0),
    )

    // Ответ /api/portfolio-summary?period=: суммы в объекте flow.
    private fun mapFlow(d: JSONObject): MoneyFlow {
        // A missing flow object becomes an empty one, so every flow amount falls back to 0.0,
        // while the top-level grand_total, fund_pnl and fund_total stay nullable.
        val f = d.optJSONObject("flow") ?: JSONObject()
        return MoneyFlow(
            profit = f.optDouble("profit", 0.0),
            dividends = f.optDouble("dividends", 0.0),
            turnover = f.optDouble("turnover", 0.0),
            deposits = f.optDouble("deposits", 0.0),
            withdrawals = f.optDouble("withdrawals", 0.0),
            commission = f.optDouble("commission", 0.0),
            marginFee = f.optDouble("margin_fee", 0.0),
            tax = f.optDouble("tax", 0.0),
            profitTaxEst = f.optDouble("profit_tax_est", 0.0),
            total = f.optDouble("total", 0.0),
            grandTotal = dOrNull(d, "grand_total"),
            fundPnl = if (d.isNull("fund_pnl")) null else dOrNull(d, "fund_pnl"),
            fundTotal = dOrNull(d, "fund_total"),
        )
    }
}
