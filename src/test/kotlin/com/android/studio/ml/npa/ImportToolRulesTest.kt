package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.android.studio.ml.npa.tools.import_.flutter.DartPackageAliasResolverTool
import com.android.studio.ml.npa.tools.import_.flutter.DartToComposeTranspilerTool
import com.android.studio.ml.npa.tools.import_.flutter.FlutterAssetMigratorTool
import com.android.studio.ml.npa.tools.import_.ios.AnalyzePbxProjTool
import com.android.studio.ml.npa.tools.import_.ios.MigrateInfoPlistTool
import com.android.studio.ml.npa.tools.import_.ios.MigrateStringsTool
import com.android.studio.ml.npa.tools.import_.ios.SummarizeStoryboardTool
import com.android.studio.ml.npa.tools.import_.reactnative.ReactNativeAssetMigratorTool
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ImportToolRulesTest {
  private val dir = createTempDirectory("import-tools").toFile()
  private val target = File(dir, "android")

  private fun file(path: String, text: String = "x"): File = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

  private fun res(path: String) = File(target, "app/src/main/res/$path")

  @AfterTest
  fun cleanUp() {
    dir.deleteRecursively()
  }

  @Test
  fun `analyze_pbxproj tells the app from its extension and tests, with each target's settings, phases and packages`() {
    fun id(n: Int) = "%024X".format(n)
    file("ios/Podfile", "target 'MyApp' do\n  pod 'Firebase/Analytics', '~> 10.0'\nend\n")
    file(
      "ios/MyApp.xcodeproj/project.pbxproj",
      """
      // !${'$'}*UTF8*${'$'}!
      {
        objects = {
          ${id(1)} /* ContentView.swift in Sources */ = {isa = PBXBuildFile; fileRef = ${id(2)} /* ContentView.swift */; };
          ${id(3)} /* Sources */ = {
            isa = PBXSourcesBuildPhase;
            files = (
              ${id(1)} /* ContentView.swift in Sources */,
            );
          };
          ${id(4)} /* Frameworks */ = {
            isa = PBXFrameworksBuildPhase;
            files = (
              ${id(5)} /* MapKit.framework in Frameworks */,
            );
          };
          ${id(6)} /* MyApp */ = {
            isa = PBXNativeTarget;
            buildConfigurationList = ${id(7)} /* Build configuration list for PBXNativeTarget "MyApp" */;
            buildPhases = (
              ${id(3)} /* Sources */,
              ${id(4)} /* Frameworks */,
            );
            name = MyApp;
            packageProductDependencies = (
              ${id(8)} /* Alamofire */,
            );
            productName = MyAppProduct;
            productType = "com.apple.product-type.application";
          };
          ${id(9)} /* ShopWidget */ = {
            isa = PBXNativeTarget;
            name = ShopWidget;
            productType = "com.apple.product-type.app-extension";
          };
          ${id(10)} /* MyAppTests */ = {
            isa = PBXNativeTarget;
            name = MyAppTests;
            productType = "com.apple.product-type.bundle.unit-test";
          };
          ${id(7)} /* Build configuration list */ = {
            isa = XCConfigurationList;
            buildConfigurations = (
              ${id(11)} /* Debug */,
            );
          };
          ${id(11)} /* Debug */ = {
            isa = XCBuildConfiguration;
            buildSettings = {
              IPHONEOS_DEPLOYMENT_TARGET = 16.0;
              PRODUCT_BUNDLE_IDENTIFIER = com.acme.myapp;
              SWIFT_VERSION = 5.0;
            };
            name = Debug;
          };
          ${id(12)} /* XCRemoteSwiftPackageReference "Alamofire" */ = {
            isa = XCRemoteSwiftPackageReference;
            repositoryURL = "https://github.com/Alamofire/Alamofire.git";
            requirement = {
              kind = upToNextMajorVersion;
              minimumVersion = 5.8.0;
            };
          };
        };
      }
      """.trimIndent(),
    )
    val tool = AnalyzePbxProjTool()
    val result = tool.analyze(tool.findPbxproj(File(dir, "ios"))!!)
    assertEquals("MyApp", result.mainApplication)
    assertEquals(listOf("application", "widget", "test"), result.targets.map { it.kind })
    val app = result.targets.first()
    assertEquals(listOf("com.acme.myapp", "16.0", "5.0"), listOf(app.bundleIdentifier, app.deploymentTarget, app.swiftVersion))
    assertEquals(listOf("MapKit.framework", "Alamofire", "ContentView.swift"), app.frameworks + app.swiftPackages + app.sourceFiles)
    assertEquals(mapOf("https://github.com/Alamofire/Alamofire.git" to "5.8.0"), result.swiftPackages)
    assertEquals(listOf("Firebase/Analytics"), result.cocoaPods)
  }

  @Test
  fun `migrate_strings writes each language's strings to its values folder, escaped, with iOS placeholders as Android's, keeping existing keys`() = runBlocking {
    file("ios/Base.lproj/Localizable.strings", "/* Greeting\n on two lines */\n\"welcome\" = \"Hi %@, you have %1\$@ \\\"new\\\" items\";\n\"app_name\" = \"Shop\";\n")
    file("ios/pt-BR.lproj/Localizable.strings", "\"welcome\" = \"Olá %@ & bem-vindo\";\n")
    file("ios/zh-Hans.lproj/Localizable.strings", "\"welcome\" = \"你好\";\n")
    res("values/strings.xml").apply { parentFile.mkdirs() }.writeText("<resources>\n    <string name=\"app_name\">My Shop</string>\n</resources>\n")
    val written = MigrateStringsTool().migrate(File(dir, "ios"), target)
    assertEquals(mapOf("values" to 1, "values-b+zh+Hans" to 1, "values-pt-rBR" to 1), written)
    val strings = res("values/strings.xml").readText()
    assertContains(strings, "<string name=\"app_name\">My Shop</string>")
    assertContains(strings, "<string name=\"welcome\">Hi %s, you have %1\$s \\\"new\\\" items</string>")
    assertContains(res("values-pt-rBR/strings.xml").readText(), "Olá %s &amp; bem-vindo")
    // Older projects save their .strings files in UTF-16.
    File(dir, "ios/fr.lproj/Localizable.strings").apply { parentFile.mkdirs() }
      .writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "\"welcome\" = \"Salut\";\n".toByteArray(Charsets.UTF_16LE))
    MigrateStringsTool().migrate(File(dir, "ios"), target)
    assertContains(res("values-fr/strings.xml").readText(), "<string name=\"welcome\">Salut</string>")
    assertEquals("values", ImportedResourceWriter.valuesFolder("en"))
    assertEquals("values-de", ImportedResourceWriter.valuesFolder("de"))
  }

  @Test
  fun `migrate_info_plist names the app, adds the permissions its usage descriptions ask for once, and reports the URL schemes`() = runBlocking {
    val plist = file(
      "ios/Info.plist",
      """<?xml version="1.0" encoding="UTF-8"?>
      <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
      <plist version="1.0"><dict>
        <key>CFBundleDisplayName</key><string>Acme &amp; Co</string>
        <key>CFBundleName</key><string>$(PRODUCT_NAME)</string>
        <key>CFBundleShortVersionString</key><string>2.1</string>
        <key>NSCameraUsageDescription</key><string>Scan your receipts</string>
        <key>NSLocationWhenInUseUsageDescription</key><string>Find stores near you</string>
        <key>CFBundleURLTypes</key><array><dict><key>CFBundleURLSchemes</key><array><string>acme</string></array></dict></array>
        <key>UIBackgroundModes</key><array><string>fetch</string></array>
      </dict></plist>""",
    )
    val manifest = File(target, "app/src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }
    manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n    <uses-permission android:name=\"android.permission.CAMERA\" />\n    <application />\n</manifest>\n")
    val result = MigrateInfoPlistTool().migrate(plist, target)
    assertEquals(listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"), result.permissionsAdded)
    assertEquals(listOf("Acme & Co", "2.1", "acme", "fetch"), listOf(result.appName, result.versionName) + result.urlSchemes + result.backgroundModes)
    assertEquals(1, Regex("permission.CAMERA").findAll(manifest.readText()).count())
    assertTrue(manifest.readText().indexOf("ACCESS_COARSE_LOCATION") < manifest.readText().indexOf("<application"))
    val strings = res("values/strings.xml").readText()
    assertContains(strings, "<string name=\"app_name\">Acme &amp; Co</string>")
    assertContains(strings, "<string name=\"permission_rationale_camera\">Scan your receipts</string>")
  }

  @Test
  fun `summarize_storyboard outlines each scene's elements and segues, marking the initial one`() {
    val storyboard = file(
      "ios/Main.storyboard",
      """<document type="com.apple.InterfaceBuilder3.CocoaTouch.Storyboard.XIB" initialViewController="list"><scenes>
        <scene sceneID="s1"><objects><tableViewController id="list" customClass="ProductListViewController" title="Products">
          <tableView id="t"><prototypes><tableViewCell id="c"><label id="l" text="Name"/></tableViewCell></prototypes></tableView>
          <connections><segue destination="detail" kind="show" identifier="showDetail" id="g"/></connections>
        </tableViewController></objects></scene>
        <scene sceneID="s2"><objects><viewController id="detail" customClass="DetailViewController"><view id="v"><subviews>
          <button id="b"><state key="normal" title="Buy"/></button><imageView id="i" image="hero"/>
        </subviews></view></viewController></objects></scene>
      </scenes></document>""",
    )
    val summary = SummarizeStoryboardTool().summarize(storyboard)
    assertContains(summary, "Scene tableViewController customClass=\"ProductListViewController\" title=\"Products\" (initial)\n  tableView\n    tableViewCell\n      label text=\"Name\"\n")
    assertContains(summary, "  segue show \"showDetail\" -> viewController customClass=\"DetailViewController\"\n")
    assertContains(summary, "  button title=\"Buy\"\n  imageView image=\"hero\"\n")
  }

  @Test
  fun `migrate_flutter_assets copies the declared assets by kind and variant, and turns ARB messages into strings per language`() = runBlocking {
    file(
      "app/pubspec.yaml",
      "name: shop\ndependencies:\n  flutter:\n    sdk: flutter\nflutter:\n  assets:\n    - assets/images/\n    - assets/data/config.json\n" +
        "  fonts:\n    - family: Brand\n      fonts:\n        - asset: fonts/Brand-Bold.ttf\n",
    )
    file("app/assets/images/Logo.png")
    file("app/assets/images/2.0x/Logo.png")
    file("app/assets/data/config.json", "{}")
    file("app/fonts/Brand-Bold.ttf")
    file("app/lib/l10n/app_en.arb", """{"@@locale": "en", "greeting": "Hello {name}, {count} items for {name}", "@greeting": {"description": "x"}}""")
    file("app/lib/l10n/app_de.arb", """{"greeting": "Hallo {name}"}""")
    val result = FlutterAssetMigratorTool().migrate(File(dir, "app"), target)
    assertEquals(listOf("logo"), result.drawables)
    assertEquals(listOf("brand_bold.ttf"), result.fonts)
    assertEquals(listOf("assets/data/config.json"), result.rawAssets)
    assertTrue(res("drawable/logo.png").isFile && res("drawable-xhdpi/logo.png").isFile)
    assertTrue(File(target, "app/src/main/assets/assets/data/config.json").isFile)
    assertContains(res("values/strings.xml").readText(), "<string name=\"greeting\">Hello %1\$s, %2\$s items for %1\$s</string>")
    assertContains(res("values-de/strings.xml").readText(), "Hallo %1\$s")
  }

  @Test
  fun `migrate_flutter_assets takes the resolution variants of an image declared on its own`() = runBlocking {
    file("app/pubspec.yaml", "name: shop\nflutter:\n  assets:\n    - assets/icons/star.png\n")
    file("app/assets/icons/star.png")
    file("app/assets/icons/1.5x/star.png")
    file("app/assets/icons/2.0x/star.png")
    FlutterAssetMigratorTool().migrate(File(dir, "app"), target)
    assertTrue(res("drawable/star.png").isFile && res("drawable-hdpi/star.png").isFile && res("drawable-xhdpi/star.png").isFile)
  }

  @Test
  fun `resolve_dart_package_aliases maps the app's, path and pub packages to their lib folders and lists import prefixes`() {
    file("app/pubspec.yaml", "name: shop\ndependencies:\n  core:\n    path: ../core\n  http: ^1.2.0\n  intl: any\n")
    file("app/.dart_tool/package_config.json", """{"packages": [{"name": "http", "rootUri": "../../pub/http-1.2.0", "packageUri": "lib/"}]}""")
    file("app/lib/main.dart", "import 'package:http/http.dart' as http;\nimport 'package:shop/theme.dart';\n")
    val result = DartPackageAliasResolverTool().resolve(File(dir, "app"))
    assertEquals(File(dir, "app/lib").path, result.packageRoots["package:shop/"])
    assertEquals(File(dir, "core/lib").path, result.packageRoots["package:core/"])
    assertEquals(File(dir, "pub/http-1.2.0/lib").path, result.packageRoots["package:http/"])
    assertEquals(listOf("intl"), result.unresolvedPackages)
    assertEquals(mapOf("http" to "package:http/http.dart"), result.importPrefixes)
  }

  @Test
  fun `transpile_dart_layout_to_compose turns a build method's widget tree into composables, leaving unknown widgets as TODOs`() {
    val dart = """
      class HomeScreen extends StatelessWidget {
        const HomeScreen({super.key});
        @override
        Widget build(BuildContext context) {
          return Scaffold(
            appBar: AppBar(title: const Text('Home')),
            body: Padding(
              padding: const EdgeInsets.symmetric(horizontal: 16.0, vertical: 8),
              child: Column(
                children: [
                  Text('Hi, ${'$'}name'), // greeting
                  const SizedBox(height: 8),
                  ElevatedButton(onPressed: () => go(context, [1, 2]), child: const Text('Go')),
                  Image.asset('assets/images/Logo.png'),
                  Badge(count: 2),
                  const Footer(),
                ],
              ),
            ),
          );
        }
      }
      class Footer extends StatelessWidget {
        @override
        Widget build(BuildContext context) => const Center(child: Icon(Icons.arrow_back));
      }
    """.trimIndent()
    val kotlin = DartToComposeTranspilerTool().transpile(dart, "com.acme.shop")
    assertContains(kotlin, "package com.acme.shop\n\nimport com.acme.shop.R\n")
    assertContains(
      kotlin,
      """
      |@Composable
      |fun HomeScreen() {
      |  Scaffold(
      |    topBar = {
      |      TopAppBar(title = {
      |        Text("Home")
      |      })
      |    },
      |  ) { innerPadding ->
      |    Box(modifier = Modifier.padding(innerPadding)) {
      |      Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
      |        Column(modifier = Modifier) {
      |          Text("Hi, \${'$'}name")
      |          Spacer(modifier = Modifier.height(8.dp))
      |          Button(onClick = { /* TODO: onPressed */ }) {
      |            Text("Go")
      |          }
      |          Image(painter = painterResource(R.drawable.logo), contentDescription = null)
      |          // TODO: Flutter Badge
      |          Footer()
      |        }
      |      }
      |    }
      |  }
      |}
      """.trimMargin(),
    )
    assertContains(kotlin, "fun Footer() {\n  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {\n    Icon(Icons.Default.ArrowBack, contentDescription = null)\n")
  }

  @Test
  fun `migrate_react_native_assets takes scaled images, fonts and app json's brand images from the app and its workspace packages`() = runBlocking {
    file("rn/package.json", """{"name": "root", "workspaces": ["apps/*"]}""")
    file("rn/apps/mobile/package.json", """{"dependencies": {"react-native": "0.76.0"}}""")
    file("rn/apps/mobile/app.json", """{"expo": {"icon": "./branding/icon.png"}}""")
    file("rn/apps/mobile/branding/icon.png")
    file("rn/apps/mobile/src/assets/images/cart@1.5x.png")
    file("rn/apps/mobile/src/assets/images/cart@2x.png")
    file("rn/apps/mobile/src/assets/images/cart@3x.png")
    file("rn/assets/fonts/Inter-Regular.otf")
    file("rn/assets/sounds/ding.mp3")
    file("rn/assets/node_modules/x/skip.png")
    val result = ReactNativeAssetMigratorTool().migrate(File(dir, "rn"), target)
    assertEquals(listOf("app_icon", "cart"), result.drawables)
    assertEquals(listOf("inter_regular.otf"), result.fonts)
    assertEquals(listOf("assets/sounds/ding.mp3"), result.rawAssets)
    assertTrue(res("drawable-hdpi/cart.png").isFile && res("drawable-xhdpi/cart.png").isFile && res("drawable-xxhdpi/cart.png").isFile && res("drawable/app_icon.png").isFile)
    assertFalse(res("drawable/skip.png").exists())
  }
}
