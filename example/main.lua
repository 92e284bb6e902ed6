-- Example Corona app: runs each androidEnterprise function on the files beside it.
local stage = { maxDimension = 960, stageWidth = 320, stageHeight = 480 }

local logoName = androidEnterprise.highResolutionExportLogo({
	maxDimension = stage.maxDimension, stageWidth = stage.stageWidth, stageHeight = stage.stageHeight,
	bgFile = "photo", bgType = "jpg", bgBaseDir = "ResourceDirectory",
	logoFile = "logo", logoType = "png", logoBaseDir = "ResourceDirectory",
	logoAlpha = 0.8, logoNonRotatedWidth = 100, logoNonRotatedHeight = 100,
	logoX = 160, logoY = 380, logoRotation = 15,
}, "jpg")
print("highResolutionExportLogo: " .. logoName)

local meta = {
	isLocked = false, maxDimension = stage.maxDimension, stageWidth = stage.stageWidth, stageHeight = stage.stageHeight,
	bgBrightness = 0.4, isInverted = false, isShadowed = false, bgBlurPercentage = 0,
	bgFilter = "invert.png", isTransparentBg = false,
	bgFile = "photo", bgType = "jpg", bgBaseDir = "ResourceDirectory",
	bgX = -80, bgY = 0, bgWidth = 400, bgHeight = 600, numOfLayers = 1,
}
local layers = { { alpha = 1, isRasterFill = false, rasterFill = "", tintR = 0, tintG = 0, tintB = 0,
	scale = 1, innerScale = 1, outerScale = 1, x = 160, y = 240, rotation = 0, width = 320, height = 480 } }
local texts = { { { text = "HELLO", font = "CutiveMono.ttf", size = 48, referencePoint = "center", x = 0, y = 0,
	colorR = 255, colorG = 255, colorB = 255, colorA = 255, absoluteX = 160, absoluteY = 120, rotation = 0 } } }
local shapes = { { { type = "rect", filename = "", filetype = "", absoluteX = 160, absoluteY = 300,
	width = 120, height = 60, colorR = 220, colorG = 30, colorB = 30, rotation = 10, alpha = 1 } } }
local wordsName = androidEnterprise.highResolutionExport(meta, layers, {}, texts, shapes, {}, {}, {}, {}, "png")
print("highResolutionExport: " .. wordsName)

androidEnterprise.resizeImageAsMask("design.png")
print("resizeImageAsMask: design.png")

androidEnterprise.processImage({ filterLut = "invert.png", bgFile = "design", bgType = "png",
	outputFile = "filtered", outputType = "jpg" })
print("processImage: filtered.jpg")

androidEnterprise.share(wordsName)
print("share: " .. wordsName)

print("externalFunctions: " .. tostring(androidEnterprise.externalFunctions()))
