// Stand-in for the Gradle plug-in's view of one test event that its init script prints from a Gradle test run
// (org.jetbrains.plugins.gradle.execution.test.runner.events.TestEventXPPXmlView): read from the event's XML,
// `<ijLog><event type='beforeTest'><test id='2' parentId='1'><descriptor name='...'/>` then, for a result,
// `<result resultType='SUCCESS|FAILURE|SKIPPED' startTime='..' endTime='..'><errorMsg/><stackTrace/><failureType/>`,
// for output `<event destination='StdOut|StdErr'>` with the text in base64.
package org.jetbrains.plugins.gradle.execution.test.runner.events

import com.intellij.openapi.util.JDOMUtil
import java.util.Base64
import org.jdom.Element

class TestEventXPPXmlView(xml: String) {
  private val event: Element = JDOMUtil.load(xml).getChild("event")
  private val test: Element = event.getChild("test")
  private val output: Element? = test.getChild("event")
  private val result: Element? = test.getChild("result")

  val testEventType: String = event.getAttributeValue("type").orEmpty()
  val testId: String = test.getAttributeValue("id").orEmpty()
  val testParentId: String = test.getAttributeValue("parentId").orEmpty()
  val testName: String = test.getChild("descriptor")?.getAttributeValue("name").orEmpty()
  val testEventTestOutputDestination: String = output?.getAttributeValue("destination").orEmpty()
  val testEventTestOutput: String = output?.value?.let { String(Base64.getMimeDecoder().decode(it)) }.orEmpty()
  val eventTestResultType: String = result?.getAttributeValue("resultType").orEmpty()
  val eventTestResultStartTime: Long = result?.getAttributeValue("startTime")?.toLongOrNull() ?: 0
  val eventTestResultEndTime: Long = result?.getAttributeValue("endTime")?.toLongOrNull() ?: 0
  val eventTestResultErrorMsg: String? = result?.getChild("errorMsg")?.value
  val eventTestResultStackTrace: String? = result?.getChild("stackTrace")?.value
  val eventTestResultFailureType: String? = result?.getChild("failureType")?.value
}
