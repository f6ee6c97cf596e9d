/*
 * Checks author-supplied dashboard CSS and returns a DashboardAuthoredCssValidation holding either
 * success with a null message or failure with the first reason found. validate runs its checks in
 * a fixed order: byte size, control characters, the regex rules in messageRules, secret
 * availability and values, colour literals, per-declaration colour and function checks, and
 * finally brace and paren balance. Comments are replaced by spaces once, and every later check
 * except the secret-value scan reads that stripped text. The regexes and the named-colour set are
 * read-only fields shared by validate and its helpers, so the object keeps no changing state
 * between calls.
 */
package com.quameren.desktop.dashboard

object DashboardCssValidator {
    /**
     * Lists the pattern-rule messages in rule order with duplicates dropped; messages from the
     * size, control-character, secret, colour and balance checks are not included.
     */
    fun getRuleMessages(): List<String> = messageRules.map { it.second }.distinct()

    /**
     * With the default secrets, an empty Available list, the secret-value check always passes.
     */
    fun validate(css: String, secrets: DashboardAvailability = DashboardAvailability.Available(emptyList())): DashboardAuthoredCssValidation {
        // The limit is on UTF-8 bytes, not chars: 131072 bytes, so 65536 two-byte characters such
        // as 'é' exactly reach it and one more is refused.
        if (css.toByteArray(Charsets.UTF_8).size > 128 * 1024) return DashboardAuthoredCssValidation(false, "Dashboard CSS exceeds the 128 KiB limit.")
        // Tab (9), line feed (10) and carriage return (13) are the only C0 control codes let
        // through; codes above 31 are not checked here.
        if (css.any { it.code in 0..8 || it.code in 11..12 || it.code in 14..31 }) return DashboardAuthoredCssValidation(false, "Dashboard CSS contains unsupported control characters.")
        val stripped = commentPattern.replace(css, " ")
        // The first rule in list order that matches decides the message, so CSS breaking several
        // rules reports only the earliest one.
        messageRules.firstOrNull { (pattern, _) -> pattern.containsMatchIn(stripped) }?.let { return DashboardAuthoredCssValidation(false, it.second) }
        // Availability is checked only after the pattern rules pass, so a rule message wins over
        // the refusal for secrets that could not be checked.
        when (secrets) {
            is DashboardAvailability.Unavailable -> return DashboardAuthoredCssValidation(false, "Configured secrets could not be checked; dashboard CSS was refused.")
            is DashboardAvailability.Available -> {}
        }
        val secretValues = secrets.values
        // Scans the raw css rather than the stripped text, so a secret inside a comment is still
        // refused; empty values are dropped because contains would find them in any CSS.
        if (secretValues.asSequence().filter(String::isNotEmpty).any { css.contains(it) }) return DashboardAuthoredCssValidation(false, "Dashboard CSS contains a configured secret value.")
        // Any hex literal or colour function anywhere in the stripped text fails here, in
        // selectors as well as in values.
        if (colorPattern.containsMatchIn(stripped)) return DashboardAuthoredCssValidation(false, "Dashboard CSS must use Ipek palette variables instead of custom color values.")
        // Colour-bearing declarations may use only palette variables, the allowed
        // functions, lengths and keywords; hex values, other functions and named
        // colours are refused, even inside `calc()`/`var()`.
        declarationPattern.findAll(stripped).forEach {
            // Property name as written; its case is kept because the pattern ignores case when
            // matching.
            val property = it.groupValues[1]
            // The value runs up to the next ';' or '}', e.g. 'border: 1px solid red;' gives
            // 'border' and '1px solid red'.
            val value = it.groupValues[2].trim()
            // For '1px solid red' the scan returns 'red'; 'px' is skipped because a digit precedes
            // it.
            findCustomColor(value)?.let { match ->
                return DashboardAuthoredCssValidation(
                    false,
                    "Dashboard CSS property '$property' uses the custom color '$match'; use an Ipek palette variable such as var(--ink), var(--line), or var(--accent), or the keywords currentColor/transparent.",
                )
            }
            // Runs only when no colour was found, so each declaration reports one problem at a
            // time.
            findNonPaletteFunction(value)?.let { match ->
                return DashboardAuthoredCssValidation(
                    false,
                    "Dashboard CSS property '$property' contains $match, which is not allowed; colour-bearing properties may use only palette variables, calc()/min()/max()/clamp(), gradient functions, lengths, and keywords.",
                )
            }
        }
        // Balance is tested last and on comment-free text, so a stray brace inside a comment does
        // not count.
        return if (isBalanced(stripped, '{', '}') && isBalanced(stripped, '(', ')')) DashboardAuthoredCssValidation(true, null)
        else DashboardAuthoredCssValidation(false, "Dashboard CSS has unbalanced delimiters.")
    }

    /**
     * Walks the text once, keeping a nesting depth and the open quote character; delimiters inside
     * quotes and the character after a backslash are ignored. A close before its open fails at
     * once, so '}{' is refused even though the counts match, and a quote still open at the end
     * also fails. Example: "a{content:'}'}" reaches depth 1, skips the quoted '}', and closes back
     * to depth 0.
     */
    private fun isBalanced(s: String, open: Char, close: Char): Boolean {
        var depth = 0
        var escaped = false
        var quote: Char? = null
        for (ch in s) {
            if (escaped) { escaped = false; continue }
            if (ch == '\\') { escaped = true; continue }
            if (quote != null) { if (ch == quote) quote = null; continue }
            when (ch) {
                '"', '\'' -> quote = ch
                open -> depth++
                close -> if (--depth < 0) return false
            }
        }
        return depth == 0 && quote == null
    }

    // Functions that colour-bearing values may use.
    private val genericFunctionNames = setOf(
        "var", "calc", "min", "max", "clamp", "color-mix",
        "linear-gradient", "radial-gradient", "conic-gradient",
        "repeating-linear-gradient", "repeating-radial-gradient", "repeating-conic-gradient"
    )

    // Palette variable references (`var(--…)`) are cut down to `var(` before the
    // named-colour scan below.
    private val varReferencePattern = Regex("""var\(\s*--[A-Za-z0-9_-]+""")
    // A bare word, checked against the colour keywords. Anchored to a
    // non-identifier boundary so a composite token like `rebeccapurple-900` or an
    // identifier merely *containing* a colour word never matches.
    private val identifierPattern = Regex("""(?<![A-Za-z0-9_-])[A-Za-z]+(?![A-Za-z0-9_-])""")
    /**
     * Lowercase named colours plus system colour keywords; currentColor and transparent are
     * absent, which is why the error message can offer them.
     */
    private val namedColorNames = """aliceblue antiquewhite aqua aquamarine azure beige bisque black blanchedalmond blue blueviolet brown burlywood cadetblue chartreuse chocolate coral cornflowerblue cornsilk crimson cyan darkblue darkcyan darkgoldenrod darkgray darkgreen darkgrey darkkhaki darkmagenta darkolivegreen darkorange darkorchid darkred darksalmon darkseagreen darkslateblue darkslategray darkslategrey darkturquoise darkviolet deeppink deepskyblue dimgray dimgrey dodgerblue firebrick floralwhite forestgreen fuchsia gainsboro ghostwhite gold goldenrod gray green greenyellow grey honeydew hotpink indianred indigo ivory khaki lavender lavenderblush lawngreen lemonchiffon lightblue lightcoral lightcyan lightgoldenrodyellow lightgray lightgreen lightgrey lightpink lightsalmon lightseagreen lightskyblue lightslategray lightslategrey lightsteelblue lightyellow lime limegreen linen magenta maroon mediumaquamarine mediumblue mediumorchid mediumpurple mediumseagreen mediumslateblue mediumspringgreen mediumturquoise mediumvioletred midnightblue mintcream mistyrose moccasin navajowhite navy oldlace olive olivedrab orange orangered orchid palegoldenrod palegreen paleturquoise palevioletred papayawhip peachpuff peru pink plum powderblue purple rebeccapurple red rosybrown royalblue saddlebrown salmon sandybrown seagreen seashell sienna silver skyblue slateblue slategray slategrey snow springgreen steelblue tan teal thistle tomato turquoise violet wheat white whitesmoke yellow yellowgreen accentcolor accentcolortext activetext buttonborder buttonface buttontext canvas canvastext field fieldtext graytext highlight highlighttext linktext mark marktext selecteditem selecteditemtext visitedtext activeborder activecaption appworkspace background buttonhighlight buttonshadow captiontext inactiveborder inactivecaption inactivecaptiontext infobackground infotext menu menutext scrollbar threeddarkshadow threedface threedhighlight threedlightshadow threedshadow window windowframe windowtext""".split(' ').toSet()

    /**
     * Returns the first hex literal or colour function, else the first bare word whose lowercase
     * form is in namedColorNames, so 'RED' is caught and reported as 'RED'; null means no colour
     * was found.
     */
    private fun findCustomColor(value: String): String? {
        colorPattern.find(value)?.value?.let { return it }
        val withoutVarReferences = varReferencePattern.replace(value, "var(")
        return identifierPattern.findAll(withoutVarReferences)
            .map { it.value }
            .firstOrNull { it.lowercase() in namedColorNames }
    }

    /**
     * Any quote in a colour-bearing value is refused outright. Otherwise every 'name(' is checked
     * case-insensitively against genericFunctionNames and the first unlisted name is reported,
     * e.g. 'attr(x)' yields "the function 'attr()'", while 'Calc(' passes.
     */
    private fun findNonPaletteFunction(value: String): String? {
        if ('"' in value || '\'' in value) return "a quoted string"
        val name = functionPattern.findAll(value)
            .map { it.groupValues[1] }
            .firstOrNull { it.lowercase() !in genericFunctionNames }
            ?: return null
        return "the function '$name()'"
    }

    /**
     * Regex-to-message pairs matched in list order against comment-stripped CSS. The escape rule
     * refuses a backslash before any character except a line break. The font rule accepts only
     * font-family set to var(--sans), var(--serif), var(--mono) or inherit, ending in ';', '}' or
     * the line end, and refuses the font shorthand. The root rule catches html, body or :root at a
     * line start or after '}' or ',', as in 'body {'. The token rule refuses e.g. '--line-2:' but
     * leaves '--ink-4:' and '--my-colour:' alone.
     */
    private val messageRules = listOf(
        Regex("""@\s*import""", RegexOption.IGNORE_CASE) to "CSS imports are not allowed.",
        Regex("""url\s*\(""", RegexOption.IGNORE_CASE) to "CSS URL loads are not allowed.",
        Regex("""@\s*font-face""", RegexOption.IGNORE_CASE) to "Dashboards use Ipek's bundled font.",
        Regex("""@\s*namespace""", RegexOption.IGNORE_CASE) to "CSS namespaces are not allowed.",
        Regex("""expression\s*\(""", RegexOption.IGNORE_CASE) to "CSS expressions are not allowed.",
        Regex("""(?:behavior|-moz-binding)\s*:""", RegexOption.IGNORE_CASE) to "Executable CSS properties are not allowed.",
        Regex("""javascript\s*:""", RegexOption.IGNORE_CASE) to "Executable CSS values are not allowed.",
        Regex("""\\(?:[0-9a-f]{1,6}\s?|.)""", RegexOption.IGNORE_CASE) to "CSS escapes are not allowed in dashboard styles.",
        Regex("""!\s*important""", RegexOption.IGNORE_CASE) to "Dashboard CSS cannot override Ipek's app-owned foundation with !important.",
        Regex("""prefers-color-scheme""", RegexOption.IGNORE_CASE) to "Dashboards use Ipek's app-owned palette.",
        Regex("""(?:^|[},])\s*(?:html|body|:root)(?:\s|[,{:#.])""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)) to "Dashboard CSS must be scoped below a dashboard-owned root class.",
        Regex("""font-family\s*:(?!\s*(?:var\(\s*--(?:sans|serif|mono)\s*\)|inherit)\s*(?:;|}|$))|(?:^|[;{])\s*font\s*:""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)) to "Dashboards use Ipek's bundled fonts: font-family: var(--sans), var(--serif), var(--mono) or inherit (no font shorthand).",
        Regex("""--(?:bg|surface(?:-2)?|ink(?:-[23])?|line(?:-2)?|accent(?:-soft|-ink|-press)?|field-(?:bg|line)|divider|status-[a-z-]+|positive|negative|sans|serif|mono)\s*:""", RegexOption.IGNORE_CASE) to "Dashboard CSS cannot redefine Ipek visual tokens.",
    )

    // A function call: a name followed by an opening paren (`name(`).
    private val functionPattern = Regex("""([A-Za-z-]+)\s*\(""")

    // A colour-bearing declaration and its value (no `;`/`}` inside it). The property
    // must start a line or follow `;` or `{`, so `@supports (color: x)` is not taken
    // for a declaration.
    private val declarationPattern = Regex("""(?:^|[;{])\s*(color|background(?:-color)?|border(?:-(?:top|right|bottom|left))?(?:-color)?|fill|stroke|box-shadow|text-shadow)\s*:\s*([^;}]+)""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    /**
     * A hex literal of 3 to 8 digits ending at a word boundary, such as '#fff' or '#ff000080', or
     * the opening of rgb(), hsl(), color() and the other listed colour functions.
     */
    private val colorPattern = Regex("""#[0-9a-f]{3,8}\b|(?:rgb|hsl|hwb|lab|lch|oklab|oklch|color)\s*\(""", RegexOption.IGNORE_CASE)
    private val commentPattern = Regex("""/\*[\s\S]*?\*/""")
}
