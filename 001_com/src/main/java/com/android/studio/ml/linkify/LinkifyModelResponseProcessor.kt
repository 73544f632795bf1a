package com.android.studio.ml.linkify

import com.google.studiobot.agentsdk.harness.ModelResponseProcessor
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableTrajectoryDataHolder
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.openapi.project.Project

class LinkifyModelResponseProcessor : ModelResponseProcessor {
  override suspend fun process(
    step: ModelResponseStep,
    trajectory: Trajectory,
    project: Project,
    response: String,
  ): String? {
    // Path tracking lives in trajectory data; if the trajectory cannot hold data, the response is
    // left unchanged.
    val holder = trajectory as? MutableTrajectoryDataHolder ?: return null
    val pathTracker = holder.getData(PATH_TRACKER_KEY) ?: PathTracker().also { holder.putData(PATH_TRACKER_KEY, it) }
    // Bring the tracker up to date with the steps before this one, then add the paths mentioned in
    // this step's own thought (if any).
    (trajectory.steps.indexOfFirst { it.id == step.id }).takeIf { it != -1 }?.let { pathTracker.updateTo(trajectory, project, it - 1) }
    step.thought?.let { pathTracker.addPathsFromText(project, it) }

    val linkedResponse = pathTracker.linkifyMarkdown(response, true, project)
    // Null signals that no link was added, so callers keep the original response.
    return if (linkedResponse != response) linkedResponse else null
  }
}
