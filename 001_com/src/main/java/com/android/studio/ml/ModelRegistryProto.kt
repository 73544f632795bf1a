/*
 * Translates each KnownModel value into the matching constant of the imported Model enum, so that
 * a value held as a KnownModel can be written wherever a Model is required. The whole job is one
 * extension function whose body is a single when expression, with no state, no I/O and no call
 * order to respect. The entries are grouped by the vendor prefix before the underscore, and each
 * group closes with its own Unknown entry that maps to that vendor's UNKNOWN constant. The target
 * names are written out one by one rather than derived from the source names, so every new
 * KnownModel entry needs its own branch here.
 */
package com.android.studio.ml

import com.android.studio.ml.metrics.KnownModel
import com.google.wireless.android.sdk.stats.Model

/**
 * The when is used as an expression and has no else branch, so the compiler accepts it only if
 * every KnownModel value has a branch. Adding an entry to KnownModel without adding a line here
 * therefore breaks the build instead of sending the new value to some default. The result is never
 * null, because each branch returns a Model constant directly. The same receiver always yields the
 * same constant, since nothing outside the receiver is read.
 */
fun KnownModel.toProto(): Model = when (this) {
    // Each condition matches a single value, so reordering branches or whole groups does not
    // change any result, as long as every condition stays distinct and no branch is dropped.
    KnownModel.AllenAI_Molmo28B -> Model.MODEL_ALLEN_AI_MOLMO28B
    KnownModel.AllenAI_Olmo3132BInstruct -> Model.MODEL_ALLEN_AI_OLMO3132B_INSTRUCT
    KnownModel.AllenAI_Olmo3132BThink -> Model.MODEL_ALLEN_AI_OLMO3132B_THINK
    KnownModel.AllenAI_Olmo332BThink -> Model.MODEL_ALLEN_AI_OLMO332B_THINK
    KnownModel.AllenAI_Olmo37BInstruct -> Model.MODEL_ALLEN_AI_OLMO37B_INSTRUCT
    KnownModel.AllenAI_Olmo37BThink -> Model.MODEL_ALLEN_AI_OLMO37B_THINK
    KnownModel.AllenAI_Olmo232BInstruct -> Model.MODEL_ALLEN_AI_OLMO2032532B_INSTRUCT
    KnownModel.AllenAI_Llama31Tulu3405B -> Model.MODEL_ALLEN_AI_LLAMA31_TULU3405B
    // Every vendor group ends with an Unknown entry like this one, mapped to a vendor-level
    // UNKNOWN constant. A value that names a vendor but no specific model therefore keeps its
    // vendor in the output. It does not fall into the plain MODEL_UNKNOWN that only the
    // Unknown_Unknown branch further down produces.
    KnownModel.AllenAI_Unknown -> Model.MODEL_ALLEN_AI_UNKNOWN
    KnownModel.AI21_JambaMini17 -> Model.MODEL_AI21_JAMBA_MINI17
    KnownModel.AI21_JambaLarge17 -> Model.MODEL_AI21_JAMBA_LARGE17
    KnownModel.AI21_Jamba16Large -> Model.MODEL_AI21_JAMBA16_LARGE
    // The target names follow no single mechanical rule from the source names. In the entry below,
    // the source puts the size word before the version digits and the target puts it after, while
    // the entry three lines up keeps the source order. A string-based conversion between the two
    // enums would therefore pick the wrong constant, or none at all, for one of them.
    KnownModel.AI21_JambaMini16 -> Model.MODEL_AI21_JAMBA16_MINI
    KnownModel.AI21_Jamba15Mini -> Model.MODEL_AI21_JAMBA15_MINI
    KnownModel.AI21_Jamba15Large -> Model.MODEL_AI21_JAMBA15_LARGE
    KnownModel.AI21_Unknown -> Model.MODEL_AI21_UNKNOWN
    KnownModel.Anthropic_ClaudeOpus47 -> Model.MODEL_ANTHROPIC_CLAUDE_OPUS47
    KnownModel.Anthropic_ClaudeOpus46Fast -> Model.MODEL_ANTHROPIC_CLAUDE_OPUS46_FAST
    KnownModel.Anthropic_ClaudeSonnet46 -> Model.MODEL_ANTHROPIC_CLAUDE_SONNET46
    KnownModel.Anthropic_ClaudeOpus46 -> Model.MODEL_ANTHROPIC_CLAUDE_OPUS46
    KnownModel.Anthropic_ClaudeOpus45 -> Model.MODEL_ANTHROPIC_CLAUDE_OPUS45
    KnownModel.Anthropic_ClaudeHaiku45 -> Model.MODEL_ANTHROPIC_CLAUDE_HAIKU45
    KnownModel.Anthropic_ClaudeSonnet45 -> Model.MODEL_ANTHROPIC_CLAUDE_SONNET45
    KnownModel.Anthropic_ClaudeOpus41 -> Model.MODEL_ANTHROPIC_CLAUDE_OPUS41
    KnownModel.Anthropic_ClaudeOpus4 -> Model.MODEL_ANTHROPIC_CLAUDE_OPUS4
    KnownModel.Anthropic_ClaudeSonnet4 -> Model.MODEL_ANTHROPIC_CLAUDE_SONNET4
    KnownModel.Anthropic_Claude37Sonnet -> Model.MODEL_ANTHROPIC_CLAUDE37_SONNET
    KnownModel.Anthropic_Unknown -> Model.MODEL_ANTHROPIC_UNKNOWN
    KnownModel.ArceeAI_TrinityLargeThinking -> Model.MODEL_ARCEE_AI_TRINITY_LARGE_THINKING
    KnownModel.ArceeAI_TrinityMini -> Model.MODEL_ARCEE_AI_TRINITY_MINI
    KnownModel.ArceeAI_AFM45B -> Model.MODEL_ARCEE_AI_AFM45B
    KnownModel.ArceeAI_CallerLarge -> Model.MODEL_ARCEE_AI_CALLER_LARGE
    KnownModel.ArceeAI_Spotlight -> Model.MODEL_ARCEE_AI_SPOTLIGHT
    KnownModel.ArceeAI_MaestroReasoning -> Model.MODEL_ARCEE_AI_MAESTRO_REASONING
    KnownModel.ArceeAI_VirtuosoLarge -> Model.MODEL_ARCEE_AI_VIRTUOSO_LARGE
    KnownModel.ArceeAI_CoderLarge -> Model.MODEL_ARCEE_AI_CODER_LARGE
    KnownModel.ArceeAI_VirtuosoMediumV2 -> Model.MODEL_ARCEE_AI_VIRTUOSO_MEDIUM_V2
    // In the entry below, the word repeated from the vendor prefix is kept in the target. In the
    // group further down, the same kind of repeat is written only once. Check each new target name
    // against the Model enum rather than copying a neighbour's pattern.
    KnownModel.ArceeAI_ArceeBlitz -> Model.MODEL_ARCEE_AI_ARCEE_BLITZ
    KnownModel.ArceeAI_Unknown -> Model.MODEL_ARCEE_AI_UNKNOWN
    // Here a case change in the source marks where the target inserts an underscore, while a run
    // of digits and the size letter after it stay glued together. So the entry below gets an
    // underscore between its two size parts but none inside the leading number.
    KnownModel.Baidu_ERNIE4521BA3BThinking -> Model.MODEL_BAIDU_ERNIE4521B_A3B_THINKING
    KnownModel.Baidu_ERNIE4521BA3B -> Model.MODEL_BAIDU_ERNIE4521B_A3B
    KnownModel.Baidu_ERNIE45VL28BA3B -> Model.MODEL_BAIDU_ERNIE45_VL28B_A3B
    KnownModel.Baidu_ERNIE45VL424BA47B -> Model.MODEL_BAIDU_ERNIE45_VL424B_A47B
    KnownModel.Baidu_ERNIE45300BA47B -> Model.MODEL_BAIDU_ERNIE45300B_A47B
    KnownModel.Baidu_Unknown -> Model.MODEL_BAIDU_UNKNOWN
    KnownModel.ByteDance_Seedance20 -> Model.MODEL_BYTEDANCE_SEEDANCE20
    KnownModel.ByteDance_Seedance20Fast -> Model.MODEL_BYTEDANCE_SEEDANCE20_FAST
    KnownModel.ByteDance_Seedance15Pro -> Model.MODEL_BYTEDANCE_SEEDANCE15_PRO
    KnownModel.ByteDance_SeedOSS36BInstruct -> Model.MODEL_BYTEDANCE_SEED_OSS36B_INSTRUCT
    KnownModel.ByteDance_UITARS7B -> Model.MODEL_BYTEDANCE_UI_TARS7B
    KnownModel.ByteDance_Unknown -> Model.MODEL_BYTEDANCE_UNKNOWN
    KnownModel.DeepCogito_CogitoV2PreviewLlama405B -> Model.MODEL_DEEP_COGITO_COGITO_V2_PREVIEW_LLAMA405B
    KnownModel.DeepCogito_CogitoV2PreviewLlama70B -> Model.MODEL_DEEP_COGITO_COGITO_V2_PREVIEW_LLAMA70B
    KnownModel.DeepCogito_CogitoV2PreviewLlama109B -> Model.MODEL_DEEP_COGITO_COGITO_V2_PREVIEW_LLAMA109B
    KnownModel.DeepCogito_CogitoV2PreviewDeepseek671B -> Model.MODEL_DEEP_COGITO_COGITO_V2_PREVIEW_DEEPSEEK671B
    KnownModel.DeepCogito_Unknown -> Model.MODEL_DEEP_COGITO_UNKNOWN
    // In this group, the vendor word that opens each source model name is not repeated in the
    // target, so prefix and model name collapse into one word. The distill entries that follow do
    // not start with that word and keep their full shape.
    KnownModel.DeepSeek_DeepSeekV32Speciale -> Model.MODEL_DEEPSEEK_V32_SPECIALE
    KnownModel.DeepSeek_DeepSeekV32 -> Model.MODEL_DEEPSEEK_V32
    KnownModel.DeepSeek_DeepSeekV31Terminus -> Model.MODEL_DEEPSEEK_V31_TERMINUS
    KnownModel.DeepSeek_DeepSeekV31 -> Model.MODEL_DEEPSEEK_V31
    KnownModel.DeepSeek_DeepSeekV31Base -> Model.MODEL_DEEPSEEK_V31_BASE
    KnownModel.DeepSeek_R1DistillQwen7B -> Model.MODEL_DEEPSEEK_R1_DISTILL_QWEN7B
    KnownModel.DeepSeek_DeepSeekR10528Qwen38B -> Model.MODEL_DEEPSEEK_R10528_QWEN38B
    KnownModel.DeepSeek_DeepSeekProverV2 -> Model.MODEL_DEEPSEEK_PROVER_V2
    KnownModel.DeepSeek_DeepSeekV3Base -> Model.MODEL_DEEPSEEK_V3_BASE
    KnownModel.DeepSeek_DeepSeekR1Zero -> Model.MODEL_DEEPSEEK_R1_ZERO
    KnownModel.DeepSeek_R1DistillLlama8B -> Model.MODEL_DEEPSEEK_R1_DISTILL_LLAMA8B
    KnownModel.DeepSeek_R1DistillQwen15B -> Model.MODEL_DEEPSEEK_R1_DISTILL_QWEN15B
    KnownModel.DeepSeek_R1DistillQwen32B -> Model.MODEL_DEEPSEEK_R1_DISTILL_QWEN32B
    KnownModel.DeepSeek_R1DistillQwen14B -> Model.MODEL_DEEPSEEK_R1_DISTILL_QWEN14B
    KnownModel.DeepSeek_R1DistillLlama70B -> Model.MODEL_DEEPSEEK_R1_DISTILL_LLAMA70B
    KnownModel.DeepSeek_Unknown -> Model.MODEL_DEEPSEEK_UNKNOWN
    KnownModel.Google_Gemini38Flash -> Model.MODEL_GOOGLE_GEMINI38_FLASH
    KnownModel.Google_Gemini37Flash -> Model.MODEL_GOOGLE_GEMINI37_FLASH
    KnownModel.Google_Gemini36Flash -> Model.MODEL_GOOGLE_GEMINI36_FLASH
    KnownModel.Google_Gemini35Flash -> Model.MODEL_GOOGLE_GEMINI35_FLASH
    KnownModel.Google_Gemini31Pro -> Model.MODEL_GOOGLE_GEMINI31_PRO
    KnownModel.Google_Gemini31Flash -> Model.MODEL_GOOGLE_GEMINI31_FLASH
    KnownModel.Google_Gemini31FlashLite -> Model.MODEL_GOOGLE_GEMINI31_FLASH_LITE
    KnownModel.Google_Gemini30Pro -> Model.MODEL_GOOGLE_GEMINI30_PRO
    KnownModel.Google_Gemini30Flash -> Model.MODEL_GOOGLE_GEMINI30_FLASH
    KnownModel.Google_Gemini30FlashLite -> Model.MODEL_GOOGLE_GEMINI30_FLASH_LITE
    KnownModel.Google_GeminiEmbedding001 -> Model.MODEL_GOOGLE_GEMINI_EMBEDDING001
    KnownModel.Google_Gemini25FlashLite -> Model.MODEL_GOOGLE_GEMINI25_FLASH_LITE
    KnownModel.Google_Gemini25Flash -> Model.MODEL_GOOGLE_GEMINI25_FLASH
    KnownModel.Google_Gemini25Pro -> Model.MODEL_GOOGLE_GEMINI25_PRO
    KnownModel.Google_Gemma12B -> Model.MODEL_GOOGLE_GEMMA12B
    KnownModel.Google_Gemma3n4B -> Model.MODEL_GOOGLE_GEMMA3N4B
    KnownModel.Google_Gemma31B -> Model.MODEL_GOOGLE_GEMMA31B
    KnownModel.Google_Gemma34B -> Model.MODEL_GOOGLE_GEMMA34B
    KnownModel.Google_Gemma312B -> Model.MODEL_GOOGLE_GEMMA312B
    KnownModel.Google_Gemma327B -> Model.MODEL_GOOGLE_GEMMA327B
    KnownModel.Google_Gemini20FlashLite -> Model.MODEL_GOOGLE_GEMINI20_FLASH_LITE
    KnownModel.Google_Gemini20Flash -> Model.MODEL_GOOGLE_GEMINI20_FLASH
    // These four source names separate the series digit from the size with an underscore and end
    // in a lowercase b. The targets join both numbers into one run and use an uppercase B, so an
    // underscore in the source is not a boundary the target keeps.
    KnownModel.Google_Gemma4_31b -> Model.MODEL_GOOGLE_GEMMA431B
    KnownModel.Google_Gemma4_26b -> Model.MODEL_GOOGLE_GEMMA426B
    KnownModel.Google_Gemma4_4b -> Model.MODEL_GOOGLE_GEMMA44B
    KnownModel.Google_Gemma4_2b -> Model.MODEL_GOOGLE_GEMMA42B
    // This entry carries no version or size and maps to a general constant of its own. That
    // constant differs from the group's UNKNOWN constant on the next line, so folding one branch
    // into the other would change what gets recorded for one of the two values.
    KnownModel.Google_Gemma -> Model.MODEL_GOOGLE_GEMMA
    KnownModel.Google_Unknown -> Model.MODEL_GOOGLE_UNKNOWN
    KnownModel.LiquidAI_LFM224BA2B -> Model.MODEL_LIQUID_AI_LFM224B_A2B
    KnownModel.LiquidAI_LFM28BA1B -> Model.MODEL_LIQUID_AI_LFM28B_A1B
    KnownModel.LiquidAI_LFM226B -> Model.MODEL_LIQUID_AI_LFM226B
    KnownModel.LiquidAI_LFM7B -> Model.MODEL_LIQUID_AI_LFM7B
    KnownModel.LiquidAI_LFM3B -> Model.MODEL_LIQUID_AI_LFM3B
    KnownModel.LiquidAI_Unknown -> Model.MODEL_LIQUID_AI_UNKNOWN
    KnownModel.Meta_LlamaGuard412B -> Model.MODEL_META_LLAMA_GUARD412B
    KnownModel.Meta_Llama4Maverick -> Model.MODEL_META_LLAMA4_MAVERICK
    KnownModel.Meta_Llama4Scout -> Model.MODEL_META_LLAMA4_SCOUT
    KnownModel.Meta_LlamaGuard38B -> Model.MODEL_META_LLAMA_GUARD38B
    KnownModel.Meta_Llama3370BInstruct -> Model.MODEL_META_LLAMA3370B_INSTRUCT
    KnownModel.Meta_Llama323BInstruct -> Model.MODEL_META_LLAMA323B_INSTRUCT
    KnownModel.Meta_Llama321BInstruct -> Model.MODEL_META_LLAMA321B_INSTRUCT
    KnownModel.Meta_Llama3290BVisionInstruct -> Model.MODEL_META_LLAMA3290B_VISION_INSTRUCT
    KnownModel.Meta_Llama3211BVisionInstruct -> Model.MODEL_META_LLAMA3211B_VISION_INSTRUCT
    KnownModel.Meta_Unknown -> Model.MODEL_META_UNKNOWN
    KnownModel.Microsoft_Phi4ReasoningPlus -> Model.MODEL_MICROSOFT_PHI4_REASONING_PLUS
    KnownModel.Microsoft_Phi4Reasoning -> Model.MODEL_MICROSOFT_PHI4_REASONING
    // A run of capitals in the source is split into separate words in the target here, with an
    // underscore between each. Digit runs elsewhere in this mapping stay joined.
    KnownModel.Microsoft_MAIDSR1 -> Model.MODEL_MICROSOFT_MAI_DS_R1
    KnownModel.Microsoft_Phi4MultimodalInstruct -> Model.MODEL_MICROSOFT_PHI4_MULTIMODAL_INSTRUCT
    KnownModel.Microsoft_Phi4 -> Model.MODEL_MICROSOFT_PHI4
    KnownModel.Microsoft_Phi35Mini128KInstruct -> Model.MODEL_MICROSOFT_PHI35_MINI128K_INSTRUCT
    KnownModel.Microsoft_Unknown -> Model.MODEL_MICROSOFT_UNKNOWN
    KnownModel.Mistral_MistralSmallCreative -> Model.MODEL_MISTRAL_SMALL_CREATIVE
    KnownModel.Mistral_MistralMedium31 -> Model.MODEL_MISTRAL_MEDIUM31
    KnownModel.Mistral_DevstralMedium -> Model.MODEL_MISTRAL_DEVSTRAL_MEDIUM
    KnownModel.Mistral_DevstralSmall11 -> Model.MODEL_MISTRAL_DEVSTRAL_SMALL11
    KnownModel.Mistral_MistralSmall3224B -> Model.MODEL_MISTRAL_SMALL3224B
    KnownModel.Mistral_MistralMedium3 -> Model.MODEL_MISTRAL_MEDIUM3
    KnownModel.Mistral_MistralSmall3124B -> Model.MODEL_MISTRAL_SMALL3124B
    KnownModel.Mistral_Saba -> Model.MODEL_MISTRAL_SABA
    KnownModel.Mistral_Unknown -> Model.MODEL_MISTRAL_UNKNOWN
    KnownModel.Nous_Hermes470B -> Model.MODEL_NOUS_HERMES470B
    KnownModel.Nous_Hermes4405B -> Model.MODEL_NOUS_HERMES4405B
    KnownModel.Nous_Hermes370BInstruct -> Model.MODEL_NOUS_HERMES370B_INSTRUCT
    KnownModel.Nous_Hermes3405BInstruct -> Model.MODEL_NOUS_HERMES3405B_INSTRUCT
    KnownModel.Nous_Unknown -> Model.MODEL_NOUS_UNKNOWN
    KnownModel.NVIDIA_Nemotron3Super -> Model.MODEL_NVIDIA_NEMOTRON3_SUPER
    KnownModel.NVIDIA_Nemotron3Nano30BA3B -> Model.MODEL_NVIDIA_NEMOTRON3_NANO30B_A3B
    KnownModel.NVIDIA_NemotronNano12B2VL -> Model.MODEL_NVIDIA_NEMOTRON_NANO12B2_VL
    KnownModel.NVIDIA_Llama33NemotronSuper49BV15 -> Model.MODEL_NVIDIA_LLAMA33_NEMOTRON_SUPER49B_V15
    KnownModel.NVIDIA_NemotronNano9BV2 -> Model.MODEL_NVIDIA_NEMOTRON_NANO9B_V2
    // A lowercase v before the trailing version in the source becomes a separate uppercase V part
    // in the target. The neighbouring entries already spell it in uppercase and get the same
    // shape.
    KnownModel.NVIDIA_Llama31NemotronNano8Bv1 -> Model.MODEL_NVIDIA_LLAMA31_NEMOTRON_NANO8B_V1
    KnownModel.NVIDIA_Llama33NemotronSuper49Bv1 -> Model.MODEL_NVIDIA_LLAMA33_NEMOTRON_SUPER49B_V1
    KnownModel.NVIDIA_Llama31NemotronUltra253Bv1 -> Model.MODEL_NVIDIA_LLAMA31_NEMOTRON_ULTRA253B_V1
    KnownModel.NVIDIA_Unknown -> Model.MODEL_NVIDIA_UNKNOWN
    KnownModel.OpenAI_Sora2Pro -> Model.MODEL_OPENAI_SORA2_PRO
    KnownModel.OpenAI_GPT54Nano -> Model.MODEL_OPENAI_GPT54_NANO
    KnownModel.OpenAI_GPT54Mini -> Model.MODEL_OPENAI_GPT54_MINI
    KnownModel.OpenAI_GPT54Pro -> Model.MODEL_OPENAI_GPT54_PRO
    KnownModel.OpenAI_GPT54 -> Model.MODEL_OPENAI_GPT54
    KnownModel.OpenAI_GPT53Chat -> Model.MODEL_OPENAI_GPT53_CHAT
    KnownModel.OpenAI_GPT53Codex -> Model.MODEL_OPENAI_GPT53_CODEX
    KnownModel.OpenAI_GPTAudio -> Model.MODEL_OPENAI_GPT_AUDIO
    KnownModel.OpenAI_GPTAudioMini -> Model.MODEL_OPENAI_GPT_AUDIO_MINI
    KnownModel.OpenAI_GPT52Codex -> Model.MODEL_OPENAI_GPT52_CODEX
    KnownModel.OpenAI_GPT52Chat -> Model.MODEL_OPENAI_GPT52_CHAT
    KnownModel.OpenAI_GPT52Pro -> Model.MODEL_OPENAI_GPT52_PRO
    KnownModel.OpenAI_GPT52 -> Model.MODEL_OPENAI_GPT52
    KnownModel.OpenAI_GPT51CodexMax -> Model.MODEL_OPENAI_GPT51_CODEX_MAX
    KnownModel.OpenAI_GPT51 -> Model.MODEL_OPENAI_GPT51
    KnownModel.OpenAI_GPT51Chat -> Model.MODEL_OPENAI_GPT51_CHAT
    KnownModel.OpenAI_GPT51Codex -> Model.MODEL_OPENAI_GPT51_CODEX
    KnownModel.OpenAI_GPT51CodexMini -> Model.MODEL_OPENAI_GPT51_CODEX_MINI
    KnownModel.OpenAI_TextEmbeddingAda002 -> Model.MODEL_OPENAI_TEXT_EMBEDDING_ADA002
    KnownModel.OpenAI_TextEmbedding3Large -> Model.MODEL_OPENAI_TEXT_EMBEDDING3_LARGE
    KnownModel.OpenAI_TextEmbedding3Small -> Model.MODEL_OPENAI_TEXT_EMBEDDING3_SMALL
    // This source name is written as one lowercase word, yet the target splits it into three words
    // followed by the size. The case of the source is therefore no reliable guide to where the
    // target's underscores fall.
    KnownModel.OpenAI_Gptosssafeguard20b -> Model.MODEL_OPENAI_GPT_OSS_SAFEGUARD20B
    KnownModel.OpenAI_GPT5ImageMini -> Model.MODEL_OPENAI_GPT5_IMAGE_MINI
    KnownModel.OpenAI_GPT5Image -> Model.MODEL_OPENAI_GPT5_IMAGE
    KnownModel.OpenAI_O3DeepResearch -> Model.MODEL_OPENAI_O3_DEEP_RESEARCH
    KnownModel.OpenAI_O4MiniDeepResearch -> Model.MODEL_OPENAI_O4_MINI_DEEP_RESEARCH
    KnownModel.OpenAI_GPT5Pro -> Model.MODEL_OPENAI_GPT5_PRO
    KnownModel.OpenAI_GPT5Codex -> Model.MODEL_OPENAI_GPT5_CODEX
    KnownModel.OpenAI_GPT5Chat -> Model.MODEL_OPENAI_GPT5_CHAT
    KnownModel.OpenAI_GPT5 -> Model.MODEL_OPENAI_GPT5
    KnownModel.OpenAI_GPT5Mini -> Model.MODEL_OPENAI_GPT5_MINI
    KnownModel.OpenAI_GPT5Nano -> Model.MODEL_OPENAI_GPT5_NANO
    KnownModel.OpenAI_Gptoss120b -> Model.MODEL_OPENAI_GPT_OSS120B
    KnownModel.OpenAI_Gptoss20b -> Model.MODEL_OPENAI_GPT_OSS20B
    KnownModel.OpenAI_O3Pro -> Model.MODEL_OPENAI_O3_PRO
    KnownModel.OpenAI_CodexMini -> Model.MODEL_OPENAI_CODEX_MINI
    KnownModel.OpenAI_O4MiniHigh -> Model.MODEL_OPENAI_O4_MINI_HIGH
    KnownModel.OpenAI_O3 -> Model.MODEL_OPENAI_O3
    KnownModel.OpenAI_O4Mini -> Model.MODEL_OPENAI_O4_MINI
    KnownModel.OpenAI_GPT41 -> Model.MODEL_OPENAI_GPT41
    KnownModel.OpenAI_GPT41Mini -> Model.MODEL_OPENAI_GPT41_MINI
    KnownModel.OpenAI_GPT41Nano -> Model.MODEL_OPENAI_GPT41_NANO
    KnownModel.OpenAI_O1pro -> Model.MODEL_OPENAI_O1_PRO
    KnownModel.OpenAI_O3MiniHigh -> Model.MODEL_OPENAI_O3_MINI_HIGH
    KnownModel.OpenAI_O3Mini -> Model.MODEL_OPENAI_O3_MINI
    KnownModel.OpenAI_Unknown -> Model.MODEL_OPENAI_UNKNOWN
    KnownModel.Perplexity_EmbedV14B -> Model.MODEL_PERPLEXITY_EMBED_V14B
    KnownModel.Perplexity_EmbedV106B -> Model.MODEL_PERPLEXITY_EMBED_V106B
    KnownModel.Perplexity_SonarProSearch -> Model.MODEL_PERPLEXITY_SONAR_PRO_SEARCH
    KnownModel.Perplexity_SonarReasoningPro -> Model.MODEL_PERPLEXITY_SONAR_REASONING_PRO
    KnownModel.Perplexity_SonarPro -> Model.MODEL_PERPLEXITY_SONAR_PRO
    KnownModel.Perplexity_SonarDeepResearch -> Model.MODEL_PERPLEXITY_SONAR_DEEP_RESEARCH
    KnownModel.Perplexity_SonarReasoning -> Model.MODEL_PERPLEXITY_SONAR_REASONING
    KnownModel.Perplexity_Sonar -> Model.MODEL_PERPLEXITY_SONAR
    KnownModel.Perplexity_Unknown -> Model.MODEL_PERPLEXITY_UNKNOWN
    // As in an earlier group, the vendor word that starts each source model name appears only once
    // in the target. The targets in this group therefore continue straight from MODEL_ into the
    // series and version digits, with no separate vendor part.
    KnownModel.Qwen_Qwen36Plus -> Model.MODEL_QWEN36_PLUS
    KnownModel.Qwen_Qwen359B -> Model.MODEL_QWEN359B
    KnownModel.Qwen_Qwen3535BA3B -> Model.MODEL_QWEN3535B_A3B
    KnownModel.Qwen_Qwen3527B -> Model.MODEL_QWEN3527B
    KnownModel.Qwen_Qwen35122BA10B -> Model.MODEL_QWEN35122B_A10B
    KnownModel.Qwen_Qwen35Flash -> Model.MODEL_QWEN35_FLASH
    KnownModel.Qwen_Qwen35Plus20260215 -> Model.MODEL_QWEN35_PLUS20260215
    KnownModel.Qwen_Qwen35397BA17B -> Model.MODEL_QWEN35397B_A17B
    KnownModel.Qwen_Qwen3MaxThinking -> Model.MODEL_QWEN3_MAX_THINKING
    KnownModel.Qwen_Qwen3CoderNext -> Model.MODEL_QWEN3_CODER_NEXT
    KnownModel.Qwen_Qwen3Embedding06B -> Model.MODEL_QWEN3_EMBEDDING06B
    KnownModel.Qwen_Qwen3Embedding8B -> Model.MODEL_QWEN3_EMBEDDING8B
    KnownModel.Qwen_Qwen3Embedding4B -> Model.MODEL_QWEN3_EMBEDDING4B
    KnownModel.Qwen_Qwen3VL32BInstruct -> Model.MODEL_QWEN3_VL32B_INSTRUCT
    KnownModel.Qwen_Qwen3VL8BThinking -> Model.MODEL_QWEN3_VL8B_THINKING
    KnownModel.Qwen_Qwen3VL8BInstruct -> Model.MODEL_QWEN3_VL8B_INSTRUCT
    KnownModel.Qwen_Qwen3VL30BA3BThinking -> Model.MODEL_QWEN3_VL30B_A3B_THINKING
    KnownModel.Qwen_Qwen3VL30BA3BInstruct -> Model.MODEL_QWEN3_VL30B_A3B_INSTRUCT
    KnownModel.Qwen_Qwen3VL235BA22BThinking -> Model.MODEL_QWEN3_VL235B_A22B_THINKING
    KnownModel.Qwen_Qwen3VL235BA22BInstruct -> Model.MODEL_QWEN3_VL235B_A22B_INSTRUCT
    KnownModel.Qwen_Qwen3Max -> Model.MODEL_QWEN3_MAX
    KnownModel.Qwen_Qwen3CoderPlus -> Model.MODEL_QWEN3_CODER_PLUS
    KnownModel.Qwen_Qwen3CoderFlash -> Model.MODEL_QWEN3_CODER_FLASH
    KnownModel.Qwen_Qwen3Next80BA3BThinking -> Model.MODEL_QWEN3_NEXT80B_A3B_THINKING
    KnownModel.Qwen_Qwen3Next80BA3BInstruct -> Model.MODEL_QWEN3_NEXT80B_A3B_INSTRUCT
    KnownModel.Qwen_Qwen3Coder30BA3BInstruct -> Model.MODEL_QWEN3_CODER30B_A3B_INSTRUCT
    KnownModel.Qwen_Qwen3Coder480BA35B -> Model.MODEL_QWEN3_CODER480B_A35B
    KnownModel.Qwen_Qwen306B -> Model.MODEL_QWEN306B
    KnownModel.Qwen_Qwen317B -> Model.MODEL_QWEN317B
    KnownModel.Qwen_Qwen34B -> Model.MODEL_QWEN34B
    KnownModel.Qwen_Qwen330BA3B -> Model.MODEL_QWEN330B_A3B
    KnownModel.Qwen_Qwen38B -> Model.MODEL_QWEN38B
    KnownModel.Qwen_Qwen314B -> Model.MODEL_QWEN314B
    KnownModel.Qwen_Qwen332B -> Model.MODEL_QWEN332B
    KnownModel.Qwen_Qwen3235BA22B -> Model.MODEL_QWEN3235B_A22B
    KnownModel.Qwen_Qwen25Coder7BInstruct -> Model.MODEL_QWEN25_CODER7B_INSTRUCT
    KnownModel.Qwen_Qwen25VL3BInstruct -> Model.MODEL_QWEN25_VL3B_INSTRUCT
    KnownModel.Qwen_Qwen25VL32BInstruct -> Model.MODEL_QWEN25_VL32B_INSTRUCT
    // In the entry below and the short names that follow, the target keeps an underscore after the
    // vendor word. The numbered series above glue the vendor word to the version digits, so each
    // target's spelling has to be checked against the Model enum.
    KnownModel.Qwen_QwQ32B -> Model.MODEL_QWEN_QWQ32B
    KnownModel.Qwen_Qwen2532BInstruct -> Model.MODEL_QWEN2532B_INSTRUCT
    KnownModel.Qwen_QwenVLPlus -> Model.MODEL_QWEN_VL_PLUS
    KnownModel.Qwen_QwenVLMax -> Model.MODEL_QWEN_VL_MAX
    KnownModel.Qwen_QwenTurbo -> Model.MODEL_QWEN_TURBO
    KnownModel.Qwen_Qwen25VL72BInstruct -> Model.MODEL_QWEN25_VL72B_INSTRUCT
    KnownModel.Qwen_QwenPlus -> Model.MODEL_QWEN_PLUS
    KnownModel.Qwen_QwenMax -> Model.MODEL_QWEN_MAX
    KnownModel.Qwen_Unknown -> Model.MODEL_QWEN_UNKNOWN
    KnownModel.TheDrummer_Cydonia24BV41 -> Model.MODEL_THE_DRUMMER_CYDONIA24B_V41
    KnownModel.TheDrummer_Anubis70BV11 -> Model.MODEL_THE_DRUMMER_ANUBIS70B_V11
    KnownModel.TheDrummer_Valkyrie49BV1 -> Model.MODEL_THE_DRUMMER_VALKYRIE49B_V1
    KnownModel.TheDrummer_AnubisPro105BV1 -> Model.MODEL_THE_DRUMMER_ANUBIS_PRO105B_V1
    KnownModel.TheDrummer_Skyfall36BV2 -> Model.MODEL_THE_DRUMMER_SKYFALL36B_V2
    // Here a case change inside the source name produces no underscore in the target, the reverse
    // of most entries. This is another place where a generated name would miss the real constant.
    KnownModel.TheDrummer_UnslopNemo12B -> Model.MODEL_THE_DRUMMER_UNSLOPNEMO12B
    KnownModel.TheDrummer_Rocinante12B -> Model.MODEL_THE_DRUMMER_ROCINANTE12B
    KnownModel.TheDrummer_Unknown -> Model.MODEL_THE_DRUMMER_UNKNOWN
    KnownModel.THUDM_GLM41V9BThinking -> Model.MODEL_THUDM_GLM41V9B_THINKING
    // The letter-and-digit part after the series name gets its own underscore in the target for
    // these entries. The entry two lines below, which has no such letter, stays a single run.
    KnownModel.THUDM_GLMZ1Rumination32B -> Model.MODEL_THUDM_GLM_Z1_RUMINATION32B
    KnownModel.THUDM_GLMZ19B -> Model.MODEL_THUDM_GLM_Z19B
    KnownModel.THUDM_GLM49B -> Model.MODEL_THUDM_GLM49B
    KnownModel.THUDM_GLMZ132B -> Model.MODEL_THUDM_GLM_Z132B
    KnownModel.THUDM_GLM432B -> Model.MODEL_THUDM_GLM432B
    KnownModel.THUDM_Unknown -> Model.MODEL_THUDM_UNKNOWN
    KnownModel.TNG_DeepSeekR1T2Chimera -> Model.MODEL_TNG_DEEPSEEK_R1T2_CHIMERA
    KnownModel.TNG_DeepSeekR1TChimera -> Model.MODEL_TNG_DEEPSEEK_R1T_CHIMERA
    KnownModel.TNG_Unknown -> Model.MODEL_TNG_UNKNOWN
    // This is the only branch whose target has no vendor part, and it is the one that yields the
    // plain MODEL_UNKNOWN. It sits between vendor groups rather than at the end, which has no
    // effect on matching, because no branch acts as a catch-all.
    KnownModel.Unknown_Unknown -> Model.MODEL_UNKNOWN
    KnownModel.XAI_Grok4Fast -> Model.MODEL_XAI_GROK4_FAST
    KnownModel.XAI_GrokCodeFast1 -> Model.MODEL_XAI_GROK_CODE_FAST1
    KnownModel.XAI_Grok4 -> Model.MODEL_XAI_GROK4
    KnownModel.XAI_Grok3Mini -> Model.MODEL_XAI_GROK3_MINI
    KnownModel.XAI_Grok3 -> Model.MODEL_XAI_GROK3
    KnownModel.XAI_Grok2mini -> Model.MODEL_XAI_GROK2_MINI
    KnownModel.XAI_Grok2 -> Model.MODEL_XAI_GROK2
    KnownModel.XAI_Unknown -> Model.MODEL_XAI_UNKNOWN
    KnownModel.ZAI_GLM46 -> Model.MODEL_ZAI_GLM46
    KnownModel.ZAI_GLM45V -> Model.MODEL_ZAI_GLM45V
    KnownModel.ZAI_GLM45 -> Model.MODEL_ZAI_GLM45
    KnownModel.ZAI_GLM45Air -> Model.MODEL_ZAI_GLM45_AIR
    KnownModel.ZAI_GLM432B -> Model.MODEL_ZAI_GLM432B
    // This is the final branch, and like every group this one closes with its Unknown entry. A new
    // vendor group needs both its model branches and its own Unknown branch, or the compiler
    // rejects this when once KnownModel gains those values.
    KnownModel.ZAI_Unknown -> Model.MODEL_ZAI_UNKNOWN
}
