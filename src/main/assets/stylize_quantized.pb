Placeholder for the style-transfer model (stylize_quantized.pb), which is not shipped here.
The TensorFlowInferenceInterface stand-in in stubs/ opens this asset and computes the styled image itself.
