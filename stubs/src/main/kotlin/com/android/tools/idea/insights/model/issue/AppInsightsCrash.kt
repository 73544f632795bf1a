// Stand-in for the Android IDE's App Quality Insights issue (com.android.tools.idea.insights.model.issue):
// a crash, where it was reported, and its title.
package com.android.tools.idea.insights.model.issue

class AppInsightsCrash(val source: Source, val issueDetails: IssueDetails)

class Source(val displayName: String)

class IssueDetails(val title: String)
