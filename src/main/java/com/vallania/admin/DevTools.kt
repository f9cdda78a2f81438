/*
 * Debug-panel tools built in Compose. Each tool keeps its inputs in remembered text state and
 * recomputes its result on every recomposition, showing a prompt in ToolResult until the required
 * inputs parse. The parsing helpers namedNumbers and numbers drop any entry that does not parse
 * instead of failing, and fmt prints whole numbers without decimals. Only the CRM cleanup does
 * I/O: it pages leads from the repository in a coroutine and summarises them.
 */
package com.vallania.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.launch
import org.json.JSONObject

// The debug panel's dev tools: each computes its result from what is typed into it, the CRM
// cleanup from the leads of the app's CRM repository.

/** Shows [content] only once the user has confirmed the prompt. */
@Composable
fun FeatureSensitivePromptGate(content: @Composable () -> Unit) {
    // rememberSaveable keeps the confirmation across configuration changes, so the prompt does not
    // return on rotation.
    var confirmed by rememberSaveable { mutableStateOf(false) }
    if (confirmed) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    } else {
        DebugCard {
            Text("These tools work on business figures and CRM leads. Show them?", color = Lumina.textSecondary, fontSize = 12.sp)
            TextButton(onClick = { confirmed = true }) {
                Text("Show dev tools", color = Lumina.violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun AgentSectionContainer(content: @Composable ColumnScope.() -> Unit) = DebugCard(content)

@Composable
fun AgentSubSectionHeader(title: String) {
    Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ToolField(label: String, value: String, singleLine: Boolean = true, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 11.sp) },
        singleLine = singleLine,
        textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Lumina.violet, unfocusedBorderColor = Lumina.GlassBorder),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ToolResult(text: String) {
    Text(text, color = Lumina.green, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

/**
 * Whole values print without a fraction and others with two decimals in US format: 4.0 gives "4"
 * and 2.5 gives "2.50".
 */
private fun fmt(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.2f", value)

/** "name: number" lines, such as "Screw: 6"; other lines are skipped. */
private fun namedNumbers(text: String): List<Pair<String, List<Double>>> = text.lines().mapNotNull { line ->
    val name = line.substringBefore(':').trim()
    // A line without a colon has an empty remainder, so it yields no numbers and is dropped.
    // Non-numeric entries after the colon are skipped, so "Nut: 2, x, 3" gives [2.0, 3.0].
    val numbers = line.substringAfter(':', "").split(',').mapNotNull { it.trim().toDoubleOrNull() }
    if (name.isEmpty() || numbers.isEmpty()) null else name to numbers
}

private fun numbers(text: String) = text.split(',').mapNotNull { it.trim().toDoubleOrNull() }

/** Bill of materials: each component's quantity per unit times the units to build. */
@Composable
fun BOMAutoGenerator() {
    var units by remember { mutableStateOf("") }
    var parts by remember { mutableStateOf("") }
    ToolField("Units to build", units) { units = it }
    ToolField("Components per unit (name: qty, one per line)", parts, singleLine = false) { parts = it }
    val count = units.toDoubleOrNull()
    // Only the first number on each line is used. Example: 5 units and "Screw: 6" give "Screw:
    // 30". While units is not numeric the prompt is shown instead of these products.
    val bom = namedNumbers(parts).map { (name, qty) -> "$name: ${fmt(qty.first() * (count ?: 0.0))}" }
    ToolResult(if (count == null || bom.isEmpty()) "Enter the units and the components" else bom.joinToString("\n"))
}

/** Assigns orders, largest first, to whichever assignee has the least work so far. */
@Composable
fun MLOrderAssignment() {
    var orders by remember { mutableStateOf("") }
    var assignees by remember { mutableStateOf("") }
    ToolField("Order sizes (comma-separated)", orders) { orders = it }
    ToolField("Assignees (comma-separated)", assignees) { assignees = it }
    val sizes = numbers(orders)
    val people = assignees.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (sizes.isEmpty() || people.isEmpty()) return ToolResult("Enter the orders and the assignees")
    val load = DoubleArray(people.size)
    val assigned = List(people.size) { mutableListOf<Int>() }
    // Greedy balancing: sizes go largest first to the assignee with the smallest load, and ties go
    // to the earliest listed. Order numbers are 1-based input positions. Example: orders 5,3,4 for
    // A,B give #1 to A (load 5), then #3 to B (load 4), then #2 to B (load 7).
    sizes.withIndex().sortedByDescending { it.value }.forEach { (index, size) ->
        val least = load.indices.minBy { load[it] }
        load[least] += size
        assigned[least] += index + 1
    }
    // Each assignee's order numbers are sorted back into input order for display.
    ToolResult(people.indices.joinToString("\n") { "${people[it]}: #${assigned[it].sorted().joinToString(", #")} (load ${fmt(load[it])})" })
}

/** Month-by-month balance from a starting balance, monthly income and monthly expenses. */
@Composable
fun CashFlowSimulator() {
    var start by remember { mutableStateOf("") }
    var income by remember { mutableStateOf("") }
    var expenses by remember { mutableStateOf("") }
    var months by remember { mutableStateOf("") }
    ToolField("Starting balance", start) { start = it }
    ToolField("Monthly income", income) { income = it }
    ToolField("Monthly expenses", expenses) { expenses = it }
    ToolField("Months to simulate", months) { months = it }
    val balance0 = start.toDoubleOrNull()
    // A blank or invalid income or expense counts as 0; only the balance and the months are
    // required.
    val net = (income.toDoubleOrNull() ?: 0.0) - (expenses.toDoubleOrNull() ?: 0.0)
    val count = months.toIntOrNull()
    if (balance0 == null || count == null || count < 1) return ToolResult("Enter the balance and the months")
    // Month m's balance is the start plus m times the net. Example: start 1000, income 200 and
    // expenses 500 over 5 months give 700, 400, 100, -200, -500, so the balance goes negative in
    // month 4.
    val balances = (1..count).map { balance0 + net * it }
    val negative = balances.indexOfFirst { it < 0 }
    ToolResult(
        "Balance after $count months: ${fmt(balances.last())}" +
            if (negative >= 0) "\nGoes negative in month ${negative + 1}" else "",
    )
}

/** A 300–850 score from payment history (50%), utilisation (30%) and length of history (20%). */
@Composable
fun CreditScoreDashboard() {
    var onTime by remember { mutableStateOf("") }
    var utilization by remember { mutableStateOf("") }
    var years by remember { mutableStateOf("") }
    ToolField("On-time payments (%)", onTime) { onTime = it }
    ToolField("Credit utilization (%)", utilization) { utilization = it }
    ToolField("Years of credit history", years) { years = it }
    // Inputs are clamped: percentages to 0–100 and history to 0–20 years, so 20 years or more
    // earns the full history weight.
    val paid = onTime.toDoubleOrNull()?.coerceIn(0.0, 100.0)
    val used = utilization.toDoubleOrNull()?.coerceIn(0.0, 100.0)
    val age = years.toDoubleOrNull()?.coerceIn(0.0, 20.0)
    if (paid == null || used == null || age == null) return ToolResult("Enter all three figures")
    // The weighted sum lies in 0..1 and maps to 300..850, truncated. Example: 90% on time, 30%
    // utilisation and 10 years give 0.45 + 0.21 + 0.10 = 0.76, so 300 + 418 = 718, which is Good.
    val score = (300 + 550 * (0.5 * paid / 100 + 0.3 * (1 - used / 100) + 0.2 * age / 20)).toInt()
    val band = when {
        score < 580 -> "Poor"
        score < 670 -> "Fair"
        score < 740 -> "Good"
        score < 800 -> "Very good"
        else -> "Excellent"
    }
    ToolResult("Score $score · $band")
}

/** The subscriptions entered, with their monthly and yearly totals and the costliest one. */
@Composable
fun SubscriptionInventoryManager() {
    var subscriptions by remember { mutableStateOf("") }
    ToolField("Subscriptions (name: monthly cost, one per line)", subscriptions, singleLine = false) { subscriptions = it }
    // Only the first cost on each line counts, and a line without a parseable cost is skipped.
    val items = namedNumbers(subscriptions).map { (name, cost) -> name to cost.first() }
    if (items.isEmpty()) return ToolResult("Enter the subscriptions")
    val monthly = items.sumOf { it.second }
    // When costs are equal, the costliest shown is the first such line.
    ToolResult(
        "${items.size} subscriptions · ${fmt(monthly)}/month · ${fmt(monthly * 12)}/year\n" +
            "Costliest: ${items.maxBy { it.second }.first}",
    )
}

/** Scans the CRM's leads for duplicate phone numbers and missing contact details. */
@Composable
fun CRMBulkDataCleanup() {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("Scan the CRM's leads for duplicates and gaps") }
    // The button does nothing until the app container exists. The coroutine runs in the
    // composition's scope, so it is cancelled if the tool leaves the screen.
    TextButton(onClick = {
        val repository = LuminaApp.appContainerOrNull?.crmRepository ?: return@TextButton
        result = "Scanning…"
        scope.launch {
            result = try {
                val leads = mutableListOf<JSONObject>()
                // Each request passes 100 and the number of leads gathered so far. The loop stops
                // on an empty page or once the gathered count reaches the page's reported total.
                do {
                    val page = repository.loadLeadPage(100, leads.size, "title", "asc", "", null)
                    leads += page.leads
                } while (page.leads.isNotEmpty() && leads.size < page.total)
                // Phones are compared on their digits only, keeping the last ten: "+1 (555)
                // 010-0199" and "555-010-0199" both give "5550100199" and count as the same
                // number.
                val phones = leads.map { it.optString("phone").filter(Char::isDigit).takeLast(10) }
                // Empty phones are left out here and counted separately. This counts distinct
                // numbers that occur more than once, not extra rows, so three leads sharing one
                // number add 1.
                val duplicates = phones.filter { it.isNotEmpty() }.groupingBy { it }.eachCount().count { it.value > 1 }
                "Scanned ${leads.size} leads\n$duplicates duplicate phone number(s)\n" +
                    "${phones.count { it.isEmpty() }} without a phone\n" +
                    "${leads.count { it.optString("contact_name").isBlank() }} without a contact name"
            } catch (e: Exception) {
                "Scan failed: ${e.message}"
            }
        }
    }) {
        Text("Scan leads", color = Lumina.violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    ToolResult(result)
}

/** Forecasts demand as the average of recent daily sales and sizes the order that covers the lead time. */
@Composable
fun AIAssistedStockAdjustment() {
    var stock by remember { mutableStateOf("") }
    var sales by remember { mutableStateOf("") }
    var leadTime by remember { mutableStateOf("") }
    ToolField("Current stock", stock) { stock = it }
    ToolField("Recent daily sales (comma-separated)", sales) { sales = it }
    ToolField("Lead time (days)", leadTime) { leadTime = it }
    val onHand = stock.toDoubleOrNull()
    val daily = numbers(sales)
    val days = leadTime.toDoubleOrNull()
    if (onHand == null || daily.isEmpty() || days == null) return ToolResult("Enter the stock, the sales and the lead time")
    val average = daily.average()
    // The order covers forecast demand over the lead time minus the stock on hand, rounded up and
    // never negative. Example: sales 4,6 average 5, a 7-day lead time needs 35, and 20 on hand
    // gives an order of 15 and 4 days of cover.
    val order = ceil(average * days - onHand).coerceAtLeast(0.0)
    // With zero average sales the cover is shown as infinite instead of dividing by zero.
    ToolResult(
        "Forecast ${fmt(average)}/day · stock covers ${if (average > 0) fmt(onHand / average) else "∞"} days\n" +
            if (order > 0) "Order ${fmt(order)} units" else "No order needed",
    )
}

/** Picks the delegate with the best skill plus availability, less current workload. */
@Composable
fun MultiFactorDelegation() {
    var candidates by remember { mutableStateOf("") }
    ToolField("Candidates (name: skill, availability, workload 0–10, one per line)", candidates, singleLine = false) { candidates = it }
    // Lines need exactly three numbers, and others are dropped. The score is skill plus
    // availability minus workload, so "Ann: 8, 6, 3" scores 11. The sort is stable, so ties keep
    // input order.
    val scored = namedNumbers(candidates).filter { it.second.size == 3 }
        .map { (name, f) -> name to f[0] + f[1] - f[2] }
        .sortedByDescending { it.second }
    if (scored.isEmpty()) return ToolResult("Enter the candidates")
    ToolResult(
        "Delegate to ${scored.first().first}\n" +
            scored.joinToString("\n") { "${it.first}: ${fmt(it.second)}" },
    )
}
