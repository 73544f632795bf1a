@file:JvmName("ShowInMemoryComposePreviewToolKt")

package com.android.studio.ml.designer.compose.preview.agents.tools

private const val TOOL_DESCRIPTION =
  """
Renders a generated in-memory Jetpack Compose prototype, returning the images and UI hierarchy if successful.

Use this tool to prototype Jetpack Compose code and show visuals to the user.
This is preferred for design exploration and UI changes. You do not have to show
the code to the user unless asked to do so.

FAILURE TO FOLLOW THESE CRITICAL INSTRUCTIONS WILL RESULT IN CRASHES OR POOR UX.
YOU MUST OBEY EVERY RULE:

### Prototyping & Component Reuse (DO NOT edit actual project files):
1. SHOWING UI: To display an existing component unchanged, simply import and call it.
2. TARGETED COPYING: To modify a component, maximize reuse. Only copy the specific
@Composable functions that require changes. Import and call all unmodified
components (parents, siblings, children) directly from the project.
- Visibility Check: If an unmodified component is `private` in the project, you
cannot import it. You MUST copy its implementation instead.
3. MAINTAIN FIDELITY: When copying code, duplicate its original logic, paddings,
colors, and elevations exactly.

### Technical Requirements (Compilation & Execution):
1. MULTIPLE PREVIEWS: You can provide multiple @Preview functions (e.g., Light/Dark mode,
phone vs. tablet, or different states) or Multipreview annotations. All @Preview-annotated
functions in `code` are automatically discovered and rendered.
2. DEVICE CONFIGURATION VIA @Preview PARAMETERS:
  - Use standard Compose @Preview parameters to configure devices rather than manual
  wrapper containers or fake borders:
  * Built-in Presets: `device = Devices.PHONE`, `device = Devices.TABLET`,
  `device = Devices.FOLDABLE`, `device = Devices.DESKTOP`.
  * Custom Specifications: `device = "spec:width=1280dp,height=800dp,dpi=240"` or
  `device = "spec:parent=pixel_tablet"`.
  * System Bars: Use `showSystemUi = true` to render realistic Android status and
  navigation bars.
3. AVOID NESTED SCROLLING: If inner components scroll (e.g., LazyColumn or verticalScroll),
DO NOT apply Modifier.verticalScroll on unconstrained roots. Let the device viewport
or @Preview(heightDp = ...) provide the height bounds.
4. PACKAGE DECLARATION:
- DO NOT include a package declaration. Always omit the package statement entirely.
The tool harness automatically scopes the code within the contextFilePath module.
5. IMPORTS:
- Explicitly import all project-specific composables, themes, and models used in your code.
- Include `androidx.compose.ui.tooling.preview.Devices` when targeting specific devices.
6. DEPENDENCIES & ASSETS: Only import symbols and libraries verified in the project's build dependencies.

### UX & Presentation Requirements (Visuals & Layout):
1. CHAT BLENDING: Keep the outer background of your @Previews transparent so
   components and rounded device frames blend seamlessly with any chat theme.
   Do NOT set `showBackground = true` or `backgroundColor` on `@Preview`, and do
   NOT wrap standalone components (such as buttons, cards, or chips) or simulated
   device frames in an outer `Surface` or `Modifier.background(...)` container.
   Call standalone components directly inside the theme (e.g., `MaterialTheme { MyButton() }`),
   and apply screen/surface backgrounds only when rendering a full screen or inside
   a clipped container itself.
2. SCALING & LABELLING:
- DO NOT use `Modifier.scale()`. The chat interface automatically scales rendered previews to fit.
- Always supply `@Preview(name = "...")` with a concise, user-friendly title for each variation (e.g., `"Theme Palette (Dark)"` or `"Compact Card"`). These names are displayed directly to the user as labels above each preview in the chat—keep them natural and avoid technical function names or code identifiers.

"""

private const val TOOL_EXAMPLE =
  """_NAME_(
  code = ${'"'}${'"'}${'"'}
    import androidx.compose.runtime.*
    import androidx.compose.material3.*
    import androidx.compose.foundation.layout.*
    import androidx.compose.ui.Modifier
    import androidx.compose.ui.unit.dp
    import androidx.compose.ui.tooling.preview.Preview

    @Composable
    fun ProductCard(title: String, price: String) {
        Card {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = price, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    @Preview(name = "Product Card Light")
    @Composable
    fun ProductCardLightPreview() {
        MaterialTheme {
            ProductCard("Wireless Headphones", "\$99.99")
        }
    }

    @Preview(name = "Product Card Dark")
    @Composable
    fun ProductCardDarkPreview() {
        MaterialTheme(colorScheme = darkColorScheme()) {
            ProductCard("Wireless Headphones", "\$99.99")
        }
    }
  ${'"'}${'"'}${'"'},
  contextFilePath = "/path/to/project/src/main/java/com/example/MainActivity.kt"
)"""

private const val INITIAL_IMAGE_BUFFER_SIZE_BYTES = 64 * 1024
